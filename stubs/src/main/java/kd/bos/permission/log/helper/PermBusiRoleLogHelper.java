/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.permission.log.model.LogCommonRole;

public class PermBusiRoleLogHelper {
    /** The common roles of a business role (perm_bizrole's bizrolecomrole: role, isenable). */
    public static List<LogCommonRole> getCommonRoleList(Long bizRoleId, String lang) {
        List<LogCommonRole> roles = new ArrayList<>();
        DynamicObject bizRole = DataStore.get().load("perm_bizrole", bizRoleId);
        if (bizRole != null) {
            for (DynamicObject row : bizRole.getDynamicObjectCollection("bizrolecomrole")) {
                roles.add(new LogCommonRole(String.valueOf(row.get("role_id")), row.getBoolean("isenable") ? "1" : "0"));
            }
        }
        return roles;
    }
}
