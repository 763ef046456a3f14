/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.log.UsrGrpUser;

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
}
