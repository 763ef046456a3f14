/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/** The fields of an entity a field permission can be set on. */
public class ChoiceFieldPageCustomQuery {
    /** Each property of the entity: fieldName (its key) and fieldCaption (its name). */
    public List<Map<String, String>> parseProperty(MainEntityType type) {
        List<Map<String, String>> list = new ArrayList<>();
        if (type == null) {
            return list;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if ("id".equals(p.getName())) {
                continue;
            }
            Map<String, String> m = new LinkedHashMap<>();
            m.put("fieldName", p.getName());
            m.put("fieldCaption", p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString());
            list.add(m);
        }
        return list;
    }
}
