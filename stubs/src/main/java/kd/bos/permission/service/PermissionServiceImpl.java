/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service;

import kd.bos.permission.api.AdminAppResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** The permission service. */
public class PermissionServiceImpl {
    /** The apps the user manages: a full-function user or a super administrator ("10") is not limited. */
    public AdminAppResult getAdminApps(long userId, boolean includeExtApps) {
        boolean unlimited = PermissionServiceHelper.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId, "10");
        return new AdminAppResult(!unlimited, PermissionServiceHelper.getAdminChargeApps(userId));
    }
}
