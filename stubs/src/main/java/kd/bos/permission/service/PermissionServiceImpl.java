/* Stand-in for the permission service, which cannot be had here: the one implementation the factory hands out. */
package kd.bos.permission.service;

import kd.bos.permission.api.AdminAppResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionServiceImpl extends AbstractPermissionServiceImpl {
    /** The apps the user manages: a full-function user or a super administrator ("10") is not limited. */
    public AdminAppResult getAdminApps(long userId, boolean includeExtApps) {
        boolean unlimited = PermissionServiceHelper.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId, "10");
        return new AdminAppResult(!unlimited, PermissionServiceHelper.getAdminChargeApps(userId));
    }
}
