/*
 * Stand-in for the permission service layer, which cannot be had here: the conditions that keep a
 * list to what the current administrator may see, from the stored administrator groups. A null
 * condition restricts nothing.
 */
package kd.bos.permission.util;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;

public class PermFilterUtil {
    private static boolean flag(Map<String, Object> paramMap, String key) {
        return Boolean.TRUE.equals(paramMap.get(key));
    }

    /** The users the current administrator manages, where lists show only those. */
    public static QFilter getAdminChargeUserQfilter(Map<String, Object> paramMap) {
        if (!flag(paramMap, "enableJustShowAdminCharged")) {
            return null;
        }
        UserScopeResult scope = new PermissionServiceImpl().getAdminChargeUser(RequestContext.get().getCurrUserId(), false);
        return scope.isAllUser() ? null : new QFilter((String) paramMap.get("userField"), "in", scope.getUserIDs());
    }

    /** The objects of a dimension type the user manages, where lists show only those. */
    public static QFilter getDimObjQfilter(Map<String, Object> paramMap) {
        if (!flag(paramMap, "enableJustShowAdminCharged")) {
            return null;
        }
        String dimType = (String) paramMap.get("dimType");
        GetHasPermPermCtrlObjResp resp = PermCtrlTypeService.getDimHasPermDimResultMap(java.util.Collections.singleton(dimType),
                ((Number) paramMap.get("userId")).longValue()).get(dimType);
        return resp.isAllObj() ? null : new QFilter((String) paramMap.get("dimObjIdField"), "in", resp.getObjIdSet());
    }
}
