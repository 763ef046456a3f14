/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.metadata.domainmodel;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.FormMetadata;

/**
 * A model type (BillFormModel, BaseFormModel, ...) and the elements it offers, from the metadata
 * domainmodel_<type>.json: {"elements": {"id": {"className", "name"}}}.
 */
public class DomainModelType {
    private final Map<String, ElementType> elementTypes = new LinkedHashMap<>();

    public static DomainModelType getDomainModelType(String modelType, boolean withExtend) {
        DomainModelType type = new DomainModelType();
        FormMetadata meta = FormMetadata.get("domainmodel_" + modelType);
        Object elements = meta == null ? null : meta.getValue("elements");
        if (elements instanceof JSONObject) {
            ((JSONObject) elements).forEach((id, e) -> {
                JSONObject el = (JSONObject) e;
                type.elementTypes.put(id, new ElementType(el.getString("className"), new LocaleString(el.getString("name"))));
            });
        }
        return type;
    }

    public Map<String, ElementType> getElementTypes() {
        return elementTypes;
    }
}
