/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.log.UsrGrpUser;

public class UserGroupHelper {
    /** The stored user groups (bos_usrgrp) of the keys, by key. */
    public static Map<Long, UsrGrpUser> getUsrGrpInfoMapByIds(Set<Long> ids) {
        Map<Long, UsrGrpUser> map = new LinkedHashMap<>();
        QFilter filter = new QFilter("id", "in", new ArrayList<>(ids));
        for (DynamicObject g : DataStore.get().query("bos_usrgrp", new QFilter[]{filter})) {
            map.put(g.getLong("id"), new UsrGrpUser(g.getLong("id"), g.getString("number"), g.getString("name")));
        }
        return map;
    }

    /** The stored user groups whose id, number or name (the field given) is one of the values, by that value. */
    public static Map<String, Set<kd.bos.permission.model.perm.usrgrp.UsrGrp>> getUsrGrpMap(Set<String> values, String field) {
        Map<String, Set<kd.bos.permission.model.perm.usrgrp.UsrGrp>> map = new LinkedHashMap<>();
        QFilter filter = new QFilter(field, "in", new ArrayList<>(values));
        for (DynamicObject g : DataStore.get().query("bos_usrgrp", new QFilter[]{filter})) {
            map.computeIfAbsent(g.getString(field), k -> new java.util.LinkedHashSet<>())
                    .add(new kd.bos.permission.model.perm.usrgrp.UsrGrp(g.getLong("id"), g.getString("number"), g.getString("name")));
        }
        return map;
    }
}
