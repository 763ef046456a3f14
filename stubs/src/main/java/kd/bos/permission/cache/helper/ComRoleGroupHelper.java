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
import kd.bos.permission.model.perm.ComRoleGroup;

public class ComRoleGroupHelper {
    /** The stored role groups (perm_rolegroup) of these numbers, by number. */
    public static Map<String, Set<ComRoleGroup>> getNumberGroupMap(Set<String> numbers) {
        Map<String, Set<ComRoleGroup>> map = new LinkedHashMap<>();
        QFilter filter = new QFilter("number", "in", new ArrayList<>(numbers));
        for (DynamicObject g : DataStore.get().query("perm_rolegroup", new QFilter[]{filter})) {
            map.computeIfAbsent(g.getString("number"), k -> new LinkedHashSet<>())
                    .add(new ComRoleGroup(g.getString("id"), g.getString("number"), g.getString("name")));
        }
        return map;
    }
}
