/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.metadata.FormMetadata;
import kd.bos.orm.query.QFilter;

/** What the permission service reads from forms' metadata. */
public class FormHelper {
    /**
     * A report's fields, those of its filter panel, as rows of field_id, field_name and
     * field_entityNum; where ids are given, only those fields.
     */
    public static List<Map<String, String>> getReportPropertyMapList(String formId, List<String> selectedIds, List<QFilter> filters) {
        List<Map<String, String>> list = new ArrayList<>();
        FormMetadata meta = FormMetadata.get(formId);
        if (meta == null) {
            return list;
        }
        MainEntityType type = meta.getDataType();
        for (String key : meta.getFilters()) {
            IDataEntityProperty p = type.getProperty(key);
            if (p == null || selectedIds != null && !selectedIds.isEmpty() && !selectedIds.contains(key)) {
                continue;
            }
            Map<String, String> map = new LinkedHashMap<>();
            map.put("field_id", key);
            map.put("field_name", p.getDisplayName() == null ? key : p.getDisplayName().getLocaleValue());
            map.put("field_entityNum", p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId()
                    : p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : "");
            list.add(map);
        }
        return list;
    }
}
