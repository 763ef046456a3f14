/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache;

import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AdminUserCache {
    public static boolean isAdminUser(String userId) {
        return PermissionServiceHelper.isAdminUser(Long.parseLong(userId));
    }

    /** Drops the cached administrators; the stand-in reads the stored data each time and caches nothing. */
    public static void removeAllCache() {
        // nothing is cached
    }
}
