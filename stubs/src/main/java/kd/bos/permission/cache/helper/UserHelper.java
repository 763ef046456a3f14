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
import kd.bos.permission.cache.model.User;

public class UserHelper {
    /** The stored users whose id, number or name (the field given) is one of the values, by that value. */
    public static Map<String, Set<User>> getUserMap(Set<String> values, String field) {
        Map<String, Set<User>> map = new LinkedHashMap<>();
        QFilter filter = new QFilter(field, "in", new ArrayList<>(values));
        for (DynamicObject u : DataStore.get().query("bos_user", new QFilter[]{filter})) {
            map.computeIfAbsent(u.getString(field), k -> new LinkedHashSet<>())
                    .add(new User(u.getLong("id"), u.getString("number"), u.getString("name")));
        }
        return map;
    }
}
