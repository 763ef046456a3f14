/* Stand-in for the platform's permission service API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.admingroup.AdmGrp;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpReq;

/** The administrator groups (perm_admingroup) of the stored data. */
public class AdminGroupService {
    public static Map<Long, AdmGrp> getAdmGrpMap(GetAdmGrpReq req) {
        Map<Long, AdmGrp> groups = new LinkedHashMap<>();
        QFilter filter = req.getAdminSchemeSet() == null ? null : new QFilter("adminscheme", "in", req.getAdminSchemeSet());
        for (DynamicObject obj : DataStore.get().query("perm_admingroup", new QFilter[]{filter})) {
            AdmGrp group = new AdmGrp();
            group.setId(obj.getLong("id"));
            group.setNumber(obj.getString("number"));
            group.setAdminSchemeId(obj.getLong("adminscheme_id"));
            groups.put(group.getId(), group);
        }
        return groups;
    }
}
