/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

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
}
