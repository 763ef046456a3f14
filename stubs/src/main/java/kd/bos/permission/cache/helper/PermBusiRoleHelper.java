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
import kd.bos.permission.model.perm.BusiRole;
import java.util.HashMap;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermBusiRoleHelper {
    /** The stored business roles whose id, number or name (the field given) is one of the values, by that value. */
    public static Map<String, Set<BusiRole>> getRoleIdOrNumOrNameBusiRoleMap(Set<String> values, String field) {
        Map<String, Set<BusiRole>> map = new LinkedHashMap<>();
        QFilter filter = new QFilter(field, "in", new ArrayList<>(values));
        for (DynamicObject r : DataStore.get().query("perm_busirole", new QFilter[]{filter})) {
            map.computeIfAbsent(r.getString(field), k -> new LinkedHashSet<>())
                    .add(new BusiRole(r.getLong("id"), r.getString("number"), r.getString("name")));
        }
        return map;
    }
    /** The id of each business role with one of the numbers, by number. */
    public static Map<String, Long> getNumIdMap(Set<String> numbers) {
        Map<String, Long> ids = new HashMap<>();
        for (DynamicObject role : QueryServiceHelper.query("perm_busirole", "id, number", new QFilter[]{new QFilter("number", "in", numbers)})) {
            ids.put(role.getString("number"), role.getLong("id"));
        }
        return ids;
    }
}
