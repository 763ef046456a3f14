/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache;

import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AdminUserCache {
    /** The user is a member of an administrator group (perm_admingroup_user). */
    public static boolean isAdminUser(String userId) {
        return QueryServiceHelper.exists("perm_admingroup_user", new QFilter[]{new QFilter("user", "=", Long.valueOf(userId))});
    }

    /** Drops the cached administrators; the stand-in reads the stored data each time and caches nothing. */
    public static void removeAllCache() {
        // nothing is cached
    }
}
