/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.List;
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
}
