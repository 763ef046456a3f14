/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service.permctrltype;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermCtrlTypeService {
    /**
     * For each control type, the objects the user administers: all of them for a top-level
     * administrator, else the organisations of the user's administrator groups (perm_admingroup_org).
     */
    public static Map<String, GetHasPermPermCtrlObjResp> getDimHasPermDimResultMap(Set<String> dimTypes, long userId) {
        boolean top = PermissionServiceHelper.isAdminUser(userId, "10");
        Map<String, GetHasPermPermCtrlObjResp> result = new LinkedHashMap<>();
        for (String dimType : dimTypes) {
            GetHasPermPermCtrlObjResp resp = new GetHasPermPermCtrlObjResp();
            resp.setAllObj(top);
            if (!top) {
                for (DynamicObject row : QueryServiceHelper.query("perm_admingroup_org", "org",
                        new QFilter[]{new QFilter("user", "=", userId)})) {
                    resp.getObjIdSet().add(row.getLong("org"));
                }
            }
            result.put(dimType, resp);
        }
        return result;
    }
}
