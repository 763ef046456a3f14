/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.model.perm.req.PermLogReq;

/** Users' roles: the permission log of their changes. */
public class UserRoleService {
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
