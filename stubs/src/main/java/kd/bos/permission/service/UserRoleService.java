/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.req.userrole.GetUserRoleDimReq;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.model.perm.req.PermLogReq;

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

    /** Writes one t_perm_log row for a change of users' roles by dimension, its diff counted in the description. */
    public static void roleAssignUserDim2PermLogCommon(List<PermUserRole> addList, List<PermUserRole> updateList,
            List<PermUserRole> delList, PermLogReq req, boolean async) {
        Map<String, Integer> counts = new HashMap<>();
        counts.put("add", addList == null ? 0 : addList.size());
        counts.put("update", updateList == null ? 0 : updateList.size());
        counts.put("del", delList == null ? 0 : delList.size());
        DB.execute(DBRoute.log, "insert into t_perm_log (fid, fbusi_type, fapp_id, fform_identity, fop, fop_item_id, "
                + "fop_item_number, fop_item_name, fdiff_content) values (?,?,?,?,?,?,?,?,?)",
                new Object[]{DB.genLongId("t_perm_log"), req.getBusiType(), req.getAppId(), req.getFormIdentity(), req.getOp(),
                        req.getOpItemId(), req.getOpItemNumber(), req.getOpItemName(), counts.toString()});
    }
}
