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

/** The fields of an entity a field permission can be set on. */
public class ChoiceFieldPageCustomQuery {
    /** Each property of the entity: field_id (its key), field_name (its name) and, for base data, field_entityNum. */
    public List<Map<String, String>> parseProperty(MainEntityType type) {
        return parseProperty(type, null, null, null, null);
    }

    /** The same, only the fields of the ids given where there are any. */
    public List<Map<String, String>> parseProperty(MainEntityType type, List<String> selectedIds, Map<String, Object> customParams,
                                                   Object option, List<QFilter> filters) {
        List<Map<String, String>> list = new ArrayList<>();
        if (type == null) {
            return list;
        }
        for (IDataEntityProperty p : type.getAllFields().values()) {
            if ("id".equals(p.getName()) || (selectedIds != null && !selectedIds.isEmpty() && !selectedIds.contains(p.getName()))) {
                continue;
            }
            Map<String, String> m = new LinkedHashMap<>();
            m.put("field_id", p.getName());
            m.put("field_name", p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString());
            if (p instanceof BasedataProp) {
                m.put("field_entityNum", ((BasedataProp) p).getBaseEntityId());
            }
            list.add(m);
        }
        return list;
    }
}
