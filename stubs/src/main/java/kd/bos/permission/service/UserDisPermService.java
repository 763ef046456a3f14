/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.req.user.GetUserDisFuncDimReq;

/** Users' disabled function permissions, from the stored detail rows (perm_direct_disperm). */
public class UserDisPermService {
    /** The control types of the detail rows asked for. */
    public static Set<String> getDimTypeSet(GetUserDisFuncDimReq req) {
        Set<String> dimTypes = new LinkedHashSet<>();
        for (DynamicObject row : DataStore.get().query("perm_direct_disperm",
                new QFilter[]{new QFilter("id", "in", req.getMainIdSet())})) {
            dimTypes.add(row.getString("dimtype"));
        }
        return dimTypes;
    }
}
