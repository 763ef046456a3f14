/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service;

import java.util.Map;

import kd.bos.permission.model.perm.req.user.GetUserFuncDimReq;
import kd.bos.permission.model.perm.user.UserFuncDim;

/** The permissions assigned to users directly (perm_userpermdetail). */
public class UserDirectPermService extends AbstractUserFuncPermService {
    public static Map<String, UserFuncDim> getUserFuncDimMap(GetUserFuncDimReq req) {
        return userFuncDims("perm_userpermdetail", req);
    }
}
