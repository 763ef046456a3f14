/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.permission.model.perm.AdmGroup;

/** The administrator groups (perm_admingroup: number, name and the administrators in users). */
public class AdminGroupHelper {
    private static AdmGroup group(DynamicObject g) {
        return new AdmGroup(g.getString("id"), g.getString("number"), g.getString("name"));
    }

    static boolean hasUser(DynamicObject group, long userId) {
        for (DynamicObject row : group.getDynamicObjectCollection("users")) {
            Object raw = row.getRaw("fbasedataid");
            Object key = raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw;
            if (String.valueOf(userId).equals(String.valueOf(key))) {
                return true;
            }
        }
        return false;
    }

    /** The groups the user is an administrator of, by the field given. */
    public static Map<String, Set<AdmGroup>> getAdmGrpMap(long userId, String field) {
        Map<String, Set<AdmGroup>> map = new LinkedHashMap<>();
        for (DynamicObject g : DataStore.get().loadAll("perm_admingroup")) {
            if (hasUser(g, userId)) {
                map.computeIfAbsent(g.getString(field), k -> new LinkedHashSet<>()).add(group(g));
            }
        }
        return map;
    }

    /** Every group a role may be assigned to, by the field given; those under a parent group where one is named. */
    public static Map<String, Set<AdmGroup>> getAdmGrpF7Map(String field, String parentId) {
        Map<String, Set<AdmGroup>> map = new LinkedHashMap<>();
        for (DynamicObject g : DataStore.get().loadAll("perm_admingroup")) {
            if (parentId == null || parentId.equals(g.getString("parent"))) {
                map.computeIfAbsent(g.getString(field), k -> new LinkedHashSet<>()).add(group(g));
            }
        }
        return map;
    }

    /** The groups whose field (number, name) is one of the values, by that value. */
    public static Map<String, Set<AdmGroup>> getAdminGrpMap(Set<String> values, String field) {
        Map<String, Set<AdmGroup>> map = new LinkedHashMap<>();
        for (DynamicObject g : DataStore.get().loadAll("perm_admingroup")) {
            if (values.contains(g.getString(field))) {
                map.computeIfAbsent(g.getString(field), k -> new LinkedHashSet<>()).add(group(g));
            }
        }
        return map;
    }
}
