/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service;

import java.util.Map;

import kd.bos.permission.model.perm.req.user.GetUserFuncDimReq;
import kd.bos.permission.model.perm.user.UserFuncDim;
import java.util.LinkedHashSet;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** The permissions assigned to users directly (perm_userpermdetail). */
public class UserDirectPermService extends AbstractUserFuncPermService {
    public static Map<String, UserFuncDim> getUserFuncDimMap(GetUserFuncDimReq req) {
        return userFuncDims("perm_userpermdetail", req);
    }

    /** The control types of the detail rows asked for. */
    public static Set<String> getDimTypeSet(GetUserFuncDimReq req) {
        Set<String> dimTypes = new LinkedHashSet<>();
        for (DynamicObject row : DataStore.get().query("perm_userpermdetail",
                new QFilter[]{new QFilter("id", "in", req.getMainIdSet())})) {
            dimTypes.add(row.getString("dimtype"));
        }
        return dimTypes;
    }
}
