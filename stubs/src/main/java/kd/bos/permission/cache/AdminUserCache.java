/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class AdminUserCache {
    public static boolean isAdminUser(String userId) {
        return PermissionServiceHelper.isAdminUser(Long.parseLong(userId));
    }
}
