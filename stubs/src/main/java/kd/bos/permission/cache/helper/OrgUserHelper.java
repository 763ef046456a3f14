/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The users assigned to roles by dimension (t_perm_userrole). */
public class OrgUserHelper {
    /** How many assignments of the role there are in the dimension. */
    public static Long getCountByRoleId(String roleId, String dimType) {
        return DB.query(DBRoute.permission, "select count(*) from t_perm_userrole where froleid = ? and fdimtype = ?",
                new Object[]{roleId, dimType}, rs -> rs.next() ? rs.getLong(1) : 0L);
    }
}
