/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.service.AbstractPermissionServiceImpl;

public class AdminPermCache {
    /** The apps the administrator's scope names (its "apps", comma separated). */
    public static List<String> getAdminChargeApps(long userId, String appId) {
        DynamicObject scope = AbstractPermissionServiceImpl.getAdminScope(userId);
        String apps = scope == null ? null : scope.getString("apps");
        List<String> list = new ArrayList<>();
        if (apps != null && !apps.isEmpty()) {
            list.addAll(Arrays.asList(apps.split(",")));
        }
        return list;
    }
}
