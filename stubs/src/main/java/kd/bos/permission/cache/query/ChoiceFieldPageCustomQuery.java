/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.DataStore;

/** The fields of an entity a field permission can be set on. */
public class ChoiceFieldPageCustomQuery {

    /** Each property of the entity: field_id (its key), field_name (its name) and, for base data, field_entityNum. */
    public List<Map<String, String>> parseProperty(MainEntityType type) {
        return parseProperty(type, null, null, null, null);
    }
    /**
     * The entity's fields as rows of field_id, field_name and field_entityNum (the entity a
     * reference field refers to), but the hidden ones, kept where they meet the page's filters
     * (on its id "field||name[||entity]", fieldid and fieldnumber); with the custom parameter
     * param_ifShowBaseDataProp "true", the base-data fields alone.
     */
    public List<Map<String, String>> parseProperty(MainEntityType type, List<String> selectedIds,
            Map<String, Object> customParams, Set<String> hideFields, List<QFilter> filters) {
        List<Map<String, String>> list = new ArrayList<>();
        if (type == null) {
            return list;
        }
        MainEntityType page = EntityMetadataCache.getDataEntityType("perm_choosefieldpage");
        boolean baseDataOnly = customParams != null && "true".equals(String.valueOf(customParams.get("param_ifShowBaseDataProp")));
        for (IDataEntityProperty p : type.getAllFields().values()) {
            String key = p.getName();
            if ("id".equals(key) || "seq".equals(key) || key.endsWith("_tag") || hideFields != null && hideFields.contains(key)) {
                continue;
            }
            String name = p.getDisplayName() == null ? key : p.getDisplayName().getLocaleValue();
            String entity = p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId()
                    : p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : "";
            if (baseDataOnly && entity.isEmpty()) {
                continue;
            }
            DynamicObject row = new DynamicObject(page);
            row.set("id", key + "||" + name + (entity.isEmpty() ? "" : "||" + entity));
            row.set("fieldid", key);
            row.set("fieldnumber", name);
            if (DataStore.matches(row, filters == null ? null : filters.toArray(new QFilter[0]))) {
                Map<String, String> map = new LinkedHashMap<>();
                map.put("field_id", key);
                map.put("field_name", name);
                map.put("field_entityNum", entity);
                list.add(map);
            }
        }
        return list;
    }
}
