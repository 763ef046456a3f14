/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The apps an administrator is in charge of, from the administrator groups (t_perm_admingroupapp). */
public class AdminPermCache {
    public static List<String> getAdminChargeApps(Long userId, String adminGroupId) {
        return DB.query(DBRoute.permission, "select distinct a.fappid from t_perm_useradmingroup u "
                + "join t_perm_admingroupapp a on a.fusergroupid = u.fadmingroupid where u.fuserid = ?",
                new Object[]{userId}, rs -> {
                    List<String> apps = new ArrayList<>();
                    while (rs.next()) {
                        apps.add(rs.getString(1));
                    }
                    return apps;
                });
    }
    /** The apps the user administers (perm_adminapp rows of the user); empty where the user has no app limit. */
    public static List<String> getAdminChargeApps(long userId, String dimType) {
        List<String> apps = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query("perm_adminapp", "app", new QFilter[]{new QFilter("user", "=", userId)})) {
            apps.add(o.getString("app"));
        }
        return apps;
    }
}
