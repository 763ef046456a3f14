/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.req.userrole.GetUserRoleDimReq;

public class UserRoleService {
    /** The control types (business objects) of the stored user-role rows of the keys asked. */
    public static Set<String> getDimTypeSet(GetUserRoleDimReq req) {
        Set<String> dimTypes = new LinkedHashSet<>();
        QFilter filter = new QFilter("id", "in", new ArrayList<>(req.getMainIdSet()));
        for (DynamicObject row : DataStore.get().query("perm_userrole_multype", new QFilter[]{filter})) {
            dimTypes.add(row.getString("itemclasstypefield"));
        }
        return dimTypes;
    }
}
