/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The administrator groups. */
public class AdminGroupService {
    /** The administrator groups the user belongs to (perm_admingroup_user). */
    public static List<Long> getAdminGrpIdsByUser(long userId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query("perm_admingroup_user", "admingroup", new QFilter[]{new QFilter("user", "=", userId)})) {
            ids.add(o.getLong("admingroup"));
        }
        return ids;
    }
}
