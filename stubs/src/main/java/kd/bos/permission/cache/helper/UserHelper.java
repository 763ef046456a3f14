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
import java.util.HashMap;
import java.util.HashSet;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.DataStore;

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
    /** The ids of the users the filters match, all users where there are none. */
    public static Set<Long> getUserIdSet(QFilter[] filters, String orderBys) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id", filters, orderBys)) {
            ids.add(user.getLong("id"));
        }
        return ids;
    }

    /** The details of the users with the given ids that exist, by id; names in the stand-in's one language. */
    public static Map<Long, User> getUserInfoMapByIds(Set<Long> userIds, String lang) {
        Map<Long, User> users = new HashMap<>();
        QFilter filter = new QFilter("id", "in", userIds);
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id, number, name, username", new QFilter[]{filter})) {
            users.put(user.getLong("id"), new User(user.getLong("id"), user.getString("number"), user.getString("name"),
                    user.getString("username")));
        }
        return users;
    }
    /** Each user's main job (the job row that is not part-time) from bos_user's job entry. */
    public static Map<Long, User> getUPIFullJobMapByIds(Set<Long> userIds, String lang) {
        Map<Long, User> result = new HashMap<>();
        for (Long userId : userIds) {
            DynamicObject user = DataStore.get().load("bos_user", userId);
            if (user == null) {
                continue;
            }
            for (DynamicObject job : user.getDynamicObjectCollection("entryentity")) {
                if (!job.getBoolean("ispartjob")) {
                    long dpt = job.getLong("dpt_id");
                    result.put(userId, new User(userId, job.getString("position"), dpt == 0L ? null : dpt));
                    break;
                }
            }
        }
        return result;
    }

    private static final Set<String> EDITING = java.util.Collections.synchronizedSet(new HashSet<>());

    /** The users of the store with those ids, by id. */
    public static Map<Object, DynamicObject> getUserDynMap(Set<Long> userIds) {
        Map<Object, DynamicObject> users = new java.util.LinkedHashMap<>();
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id, number, name, enable",
                new QFilter[]{new QFilter("id", "in", userIds)})) {
            users.put(user.getLong("id"), user);
        }
        return users;
    }

    /** Notes that the users' permissions are being edited. */
    public static void addEditingPermUserId(java.util.List<String> userIds) {
        EDITING.addAll(userIds);
    }
}
