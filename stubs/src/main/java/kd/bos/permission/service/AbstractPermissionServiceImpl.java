/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service;

import kd.bos.permission.api.UserScopeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** The permission service: what an administrator has in charge, from the stored administrator groups. */
public abstract class AbstractPermissionServiceImpl {
    public UserScopeResult getAdminChargeUser(long userId, boolean mustQueryAll) {
        return PermissionServiceHelper.getAdminChargeUser(userId, mustQueryAll);
    }
}
