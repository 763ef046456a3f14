/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The administrators' charge. */
public class AdminPermCache {
    /** The apps the user administers (perm_adminapp rows of the user); empty where the user has no app limit. */
    public static List<String> getAdminChargeApps(long userId, String dimType) {
        List<String> apps = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query("perm_adminapp", "app", new QFilter[]{new QFilter("user", "=", userId)})) {
            apps.add(o.getString("app"));
        }
        return apps;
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
