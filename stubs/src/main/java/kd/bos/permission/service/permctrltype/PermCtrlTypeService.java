/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service.permctrltype;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.service.AbstractPermissionServiceImpl;

public class PermCtrlTypeService {
    /**
     * For each control type, the objects the user manages, from the administrator's stored scope:
     * all of them for an administrator of all users, else those the scope lists.
     */
    public static Map<String, GetHasPermPermCtrlObjResp> getDimHasPermDimResultMap(Set<String> dimTypes, long userId) {
        DynamicObject scope = AbstractPermissionServiceImpl.getAdminScope(userId);
        Map<String, GetHasPermPermCtrlObjResp> result = new LinkedHashMap<>();
        for (String dimType : dimTypes) {
            GetHasPermPermCtrlObjResp resp = new GetHasPermPermCtrlObjResp();
            resp.setAllObj(scope != null && scope.getBoolean("alluser"));
            if (scope != null) {
                for (DynamicObject row : scope.getDynamicObjectCollection("dims")) {
                    if (dimType != null && dimType.equals(row.getString("dimtype"))) {
                        resp.getObjIdSet().add(row.getLong("dimid"));
                    }
                }
            }
            result.put(dimType, resp);
        }
        return result;
    }

    /** Which of the objects asked the user manages, from the administrator's stored scope. */
    public static GetHasPermPermCtrlObjResp getAdminHasPermPermCtrlObj(
            kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq req) {
        GetHasPermPermCtrlObjResp all = getDimHasPermDimResultMap(java.util.Collections.singleton(req.getDimType()),
                req.getUserId()).get(req.getDimType());
        if (!all.isAllObj() && req.getDimIdSet() != null) {
            all.getObjIdSet().retainAll(req.getDimIdSet());
        }
        return all;
    }

    /** Which of the users asked the administrator manages, from the stored scope. */
    public static kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp getAdminHasPermUser(
            kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq req) {
        kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp resp =
                new kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp();
        DynamicObject scope = AbstractPermissionServiceImpl.getAdminScope(req.getUserId());
        resp.setAllUser(scope != null && scope.getBoolean("alluser"));
        if (scope != null) {
            for (DynamicObject row : scope.getDynamicObjectCollection("users")) {
                DynamicObject user = row.getDynamicObject("fbasedataid");
                if (user != null) {
                    resp.getUserIdSet().add(user.getLong("id"));
                    resp.getUserNumSet().add(user.getString("number"));
                }
            }
        }
        return resp;
    }
}
