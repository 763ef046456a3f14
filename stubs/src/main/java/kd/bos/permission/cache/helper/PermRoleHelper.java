/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.ComRole;

public class PermRoleHelper {
    /** The stored common roles whose id, number or name (the field given) is one of the values, by that value. */
    public static Map<String, Set<ComRole>> getRoleIdOrNumOrNameComRoleMap(Set<String> values, String field) {
        Map<String, Set<ComRole>> map = new LinkedHashMap<>();
        QFilter filter = new QFilter(field, "in", new ArrayList<>(values));
        for (DynamicObject r : DataStore.get().query("perm_role", new QFilter[]{filter})) {
            map.computeIfAbsent(r.getString(field), k -> new LinkedHashSet<>())
                    .add(new ComRole(r.getString("id"), r.getString("number"), r.getString("name")));
        }
        return map;
    }
}
