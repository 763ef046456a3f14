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

    /** The administrator groups (perm_admingroup) of the administrator schemes asked for, by id. */
    public static java.util.Map<Long, kd.bos.permission.model.perm.admingroup.AdmGrp> getAdmGrpMap(
            kd.bos.permission.model.perm.req.admin.get.GetAdmGrpReq req) {
        java.util.Map<Long, kd.bos.permission.model.perm.admingroup.AdmGrp> groups = new java.util.LinkedHashMap<>();
        QFilter filter = req.getAdminSchemeSet() == null ? null : new QFilter("adminscheme", "in", req.getAdminSchemeSet());
        for (DynamicObject obj : kd.bos.orm.DataStore.get().query("perm_admingroup", new QFilter[]{filter})) {
            kd.bos.permission.model.perm.admingroup.AdmGrp group = new kd.bos.permission.model.perm.admingroup.AdmGrp();
            group.setId(obj.getLong("id"));
            group.setNumber(obj.getString("number"));
            group.setAdminSchemeId(obj.getLong("adminscheme_id"));
            groups.put(group.getId(), group);
        }
        return groups;
    }
}
