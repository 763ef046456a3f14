/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.log.UsrGrpUser;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Memberships of user groups, from the stored members (bos_usergroupstaff). */
public class UserGroupHelper {
    /** The memberships of these groups and these users; either may be null for any. */
    public static Set<UsrGrpUser> getUsrGrpUserList(Collection<Long> usrGrpIds, Collection<Long> userIds) {
        Set<UsrGrpUser> result = new LinkedHashSet<>();
        for (DynamicObject staff : DataStore.get().loadAll("bos_usergroupstaff")) {
            long group = staff.getLong("usergroup_id");
            long user = staff.getLong("user_id");
            if ((usrGrpIds == null || usrGrpIds.contains(group)) && (userIds == null || userIds.contains(user))) {
                result.add(new UsrGrpUser(group, user));
            }
        }
        return result;
    }

    /** The users of these groups. */
    public static java.util.List<Long> getUserIdsByGroupIds(Set<Long> groupIds) {
        Set<Long> users = new LinkedHashSet<>();
        getUsrGrpUserList(groupIds, null).forEach(m -> users.add(m.getUserId()));
        return new java.util.ArrayList<>(users);
    }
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
