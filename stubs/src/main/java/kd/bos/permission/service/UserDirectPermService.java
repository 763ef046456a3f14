/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.req.user.GetUserFuncDimReq;

/** Users' direct function permissions, from the stored detail rows (perm_userpermdetail). */
public class UserDirectPermService {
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
