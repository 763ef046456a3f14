/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.permission.model.perm.req.usrgrpbusirole.GetUsrGrpBusiRoleReq;
import kd.bos.permission.model.perm.usrgrpbusirole.UsrGrpBusiRole;

/** Business roles assigned to user groups, from the stored assignments (perm_usrgrpbusirole). */
public class UsrGrpBusiRoleService {
    /** The assignments asked for, keyed "group|role". */
    public static Map<String, UsrGrpBusiRole> getUsrGrpBusiRoleMap(GetUsrGrpBusiRoleReq req) {
        Map<String, UsrGrpBusiRole> map = new LinkedHashMap<>();
        for (DynamicObject row : DataStore.get().loadAll("perm_usrgrpbusirole")) {
            long group = row.getLong("usergroup_id");
            long role = row.getLong("bizrole_id");
            if ((req.getUsrGrpIdSet() == null || req.getUsrGrpIdSet().contains(group))
                    && (req.getBusiRoleIdSet() == null || req.getBusiRoleIdSet().contains(String.valueOf(role)))) {
                map.put(group + "|" + role, new UsrGrpBusiRole(group, String.valueOf(role)));
            }
        }
        return map;
    }
}
