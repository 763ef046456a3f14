/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import java.util.Arrays;
import kd.bos.permission.service.AbstractPermissionServiceImpl;
import java.util.Map;

public class AdminPermCache {
    /**
     * The apps the administrator's scope names (its "apps", comma separated) and those of the
     * user's perm_adminapp rows; empty where the user has no app limit.
     */
    public static List<String> getAdminChargeApps(long userId, String dimType) {
        DynamicObject scope = AbstractPermissionServiceImpl.getAdminScope(userId);
        String apps = scope == null ? null : scope.getString("apps");
        List<String> list = new ArrayList<>();
        if (apps != null && !apps.isEmpty()) {
            list.addAll(Arrays.asList(apps.split(",")));
        }
        for (DynamicObject o : QueryServiceHelper.query("perm_adminapp", "app", new QFilter[]{new QFilter("user", "=", userId)})) {
            list.add(o.getString("app"));
        }
        return list;
    }

    /** The system permissions of an administrator, by app and entity (perm_adminsysperm: user, app, entity, permitem). */
    public static Map<String, Map<String, List<String>>> getAdminSysPerm(Long userId) {
        Map<String, Map<String, List<String>>> map = new java.util.HashMap<>();
        if (kd.bos.entity.EntityMetadataCache.getDataEntityType("perm_adminsysperm") == null) {
            return map;
        }
        for (DynamicObject o : QueryServiceHelper.query("perm_adminsysperm", "app,entity,permitem", new QFilter[]{new QFilter("user", "=", userId)})) {
            map.computeIfAbsent(o.getString("app"), k -> new java.util.HashMap<>()).computeIfAbsent(o.getString("entity"),
                    k -> new ArrayList<>()).add(o.getString("permitem"));
        }
        return map;
    }
}
