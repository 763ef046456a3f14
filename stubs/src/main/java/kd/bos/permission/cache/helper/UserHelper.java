/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.permission.cache.model.User;
import java.util.HashSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import java.util.ArrayList;
import java.util.TreeSet;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.permission.model.PermResult;

/** Users, read from the stored users (bos_user). */
public class UserHelper {
    /** The number of users of this enable state ("1" enabled, "0" disabled), among these ids where given. */
    public static Long getUserCount(String enable, Collection<Long> userIds) {
        long count = 0;
        for (DynamicObject user : DataStore.get().loadAll("bos_user")) {
            boolean enabled = user.getBoolean("enable");
            if (("1".equals(enable) == enabled) && (userIds == null || userIds.contains(user.getLong("id")))) {
                count++;
            }
        }
        return count;
    }

    /** Users by a field's value ("id", "number"), each with its true name. */
    public static Map<String, Set<User>> getUserMap(Set<String> values, String field) {
        Map<String, Set<User>> map = new LinkedHashMap<>();
        for (DynamicObject stored : DataStore.get().loadAll("bos_user")) {
            String value = "id".equals(field) ? String.valueOf(stored.getLong("id")) : stored.getString(field);
            if (values.contains(value)) {
                map.computeIfAbsent(value, k -> new LinkedHashSet<>()).add(user(stored));
            }
        }
        return map;
    }

    /** Users by id, with their true name and the department and position of their main job (the job row that is not part-time). */
    public static Map<Long, User> getUPIFullJobMapByIds(Set<Long> userIds, String lang) {
        Map<Long, User> map = new HashMap<>();
        for (Long id : userIds) {
            DynamicObject stored = DataStore.get().load("bos_user", id);
            if (stored == null) {
                continue;
            }
            User user = user(stored);
            for (DynamicObject job : stored.getDynamicObjectCollection("entryentity")) {
                if (!job.getBoolean("ispartjob")) {
                    long dpt = job.getLong("dpt_id");
                    user.setDpId(dpt == 0L ? null : dpt);
                    user.setPosition(job.getString("position"));
                    break;
                }
            }
            map.put(id, user);
        }
        return map;
    }

    private static User user(DynamicObject stored) {
        User user = new User();
        user.setId(stored.getLong("id"));
        user.setFtruename(stored.getString("name"));
        if (stored.containsProperty("dpt")) {
            user.setDpId(stored.getLong("dpt_id"));
        }
        if (stored.containsProperty("position")) {
            user.setPosition(stored.getString("position"));
        }
        return user;
    }

    private static final java.util.Set<String> EDITING = new java.util.HashSet<>();

    /** Users whose permissions are being edited. */
    public static synchronized void addEditingPermUserId(java.util.List<String> userIds) {
        EDITING.addAll(userIds);
    }

    public static synchronized void delEditingPermUserId(java.util.List<String> userIds) {
        EDITING.removeAll(userIds);
    }
    /** The ids of the users the filters match, all users where there are none. */
    public static Set<Long> getUserIdSet(QFilter[] filters, String orderBys) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id", filters, orderBys)) {
            ids.add(user.getLong("id"));
        }
        return ids;
    }
    /** The details of the users with the given ids that exist, by id (in the order of the ids); names in the stand-in's one language. */
    public static Map<Long, User> getUserInfoMapByIds(Set<Long> userIds, String lang) {
        Map<Long, User> found = new HashMap<>();
        QFilter filter = new QFilter("id", "in", userIds);
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id, number, name, username, email", new QFilter[]{filter})) {
            found.put(user.getLong("id"), new User(user.getLong("id"), user.getString("number"), user.getString("name"),
                    user.getString("username"), user.getString("email")));
        }
        Map<Long, User> users = new LinkedHashMap<>();
        for (Long id : new TreeSet<>(found.keySet())) {
            users.put(id, found.get(id));
        }
        return users;
    }

    /** The users of the store with those ids, by id. */
    public static Map<Object, DynamicObject> getUserDynMap(Set<Long> userIds) {
        Map<Object, DynamicObject> users = new java.util.LinkedHashMap<>();
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id, number, name, enable",
                new QFilter[]{new QFilter("id", "in", userIds)})) {
            users.put(user.getLong("id"), user);
        }
        return users;
    }

    /** Sets the users' passwords back to the initial password: the setting perm.user.initpassword. */
    public static PermResult resetPssw(Map<Long, User> users) {
        Object initPassword = System.getProperty("perm.user.initpassword");
        if (initPassword == null || StringUtils.isBlank(initPassword)) {
            return new PermResult(-1, "no initial password is set (perm.user.initpassword)", null);
        }
        for (Long id : users.keySet()) {
            DynamicObject u = DataStore.get().load("bos_user", id);
            if (u != null) {
                u.set("password", String.valueOf(initPassword));
                DataStore.get().save(u);
            }
        }
        return new PermResult(0, null, users);
    }

    /** The field permission schemes each user holds (t_perm_userfieldscheme), by user. */
    public static Map<Long, Set<kd.bos.permission.model.perm.UserFieldPermScheme>> getFpsSetMap(Set<Long> userIds) {
        Map<Long, Set<kd.bos.permission.model.perm.UserFieldPermScheme>> map = new java.util.HashMap<>();
        for (Long userId : userIds) {
            map.put(userId, kd.bos.db.DB.query(kd.bos.db.DBRoute.permission, "SELECT fdimtype, fdimid, fappid, fentnum, "
                    + "ffieldpermschemeid FROM t_perm_userfieldscheme WHERE fuserid = ?", new Object[]{userId}, rs -> {
                        Set<kd.bos.permission.model.perm.UserFieldPermScheme> set = new java.util.HashSet<>();
                        while (rs.next()) {
                            set.add(new kd.bos.permission.model.perm.UserFieldPermScheme(userId, rs.getString(1), rs.getLong(2),
                                    rs.getString(3), rs.getString(4), rs.getLong(5)));
                        }
                        return set;
                    }));
        }
        return map;
    }
}
