/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Common roles of the stand-in's store (perm_role). */
public class PermRoleHelper {
    /** The id of each role with one of the numbers, by number. */
    public static Map<String, String> getRoleNumIdMap(Set<String> roleNums) {
        Map<String, String> ids = new HashMap<>();
        for (DynamicObject role : QueryServiceHelper.query("perm_role", "id, number", new QFilter[]{new QFilter("number", "in", roleNums)})) {
            ids.put(role.getString("number"), role.getString("id"));
        }
        return ids;
    }

    /** How many users' rows (t_perm_userrole) the role has. */
    public static Long getCountByRoleId(String roleId) {
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.permission, "select count(*) from t_perm_userrole where froleid = ?",
                new Object[]{roleId}, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /** The dimension types each role is set up for (t_perm_roledimtype), by role id; roles with none are left out. */
    public static Map<String, Set<String>> getRoleDimTypeSetMap(Set<String> roleIds, boolean withDisabled, boolean withCtrlType) {
        Map<String, Set<String>> map = new HashMap<>();
        if (roleIds == null || roleIds.isEmpty()) {
            return map;
        }
        kd.bos.db.SqlBuilder sb = new kd.bos.db.SqlBuilder().append("select froleid, fdimtype from t_perm_roledimtype where 1 = 1");
        sb.appendIn(" and froleid", roleIds.toArray());
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.permission, sb, rs -> {
            while (rs.next()) {
                map.computeIfAbsent(rs.getString(1), k -> new java.util.LinkedHashSet<>()).add(rs.getString(2));
            }
            return map;
        });
    }

    /** The roles of HR apps, which these forms leave out; the stand-in's store holds no HR app, so none. */
    public static Set<String> getExcludeHRRoleIds() {
        return new java.util.HashSet<>();
    }
}
