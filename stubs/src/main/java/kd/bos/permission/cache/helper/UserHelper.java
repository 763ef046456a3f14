/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.DataStore;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.model.PermResult;

/** The users of the store (bos_user) as the permission service reads and changes them. */
public class UserHelper {
    /** The users of these ids, by id; an id with no user maps to null. */
    public static Map<Long, User> getUserInfoMapByIds(Set<Long> userIds, String lang) {
        Map<Long, User> users = new LinkedHashMap<>();
        for (Long id : new TreeSet<>(userIds)) {
            DynamicObject u = DataStore.get().load("bos_user", id);
            users.put(id, u == null ? null : new User(id, u.getString("number"), u.getString("name"), u.getString("email")));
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
}
