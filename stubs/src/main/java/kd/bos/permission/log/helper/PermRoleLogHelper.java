/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.helper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import java.util.ArrayList;
import java.util.List;
import kd.bos.permission.log.model.LogOldDataRule;

public class PermRoleLogHelper {

    public static LogNewDataRuleWrapper getNewDataRule(String roleId, String lang) {
        LogNewDataRuleWrapper wrapper = new LogNewDataRuleWrapper();
        DB.query(DBRoute.permission, SQL, new Object[]{roleId}, rs -> {
            while (rs.next()) {
                wrapper.add(rs.getString(1), rs.getString(2));
            }
            return null;
        });
        // and the rules of the role's data-rule sets (t_perm_roledatarules with t_perm_datarules_entry)
        DB.query(DBRoute.permission, "select drse.fbizappid, drse.fentitynum from t_perm_roledatarules rdrs "
                + "join t_perm_datarules_entry drse on rdrs.fdatarulesid = drse.fid where rdrs.froleid = ?",
                new Object[]{roleId}, rs -> {
                    while (rs.next()) {
                        wrapper.add(rs.getString(1), rs.getString(2));
                    }
                    return null;
                });
        return wrapper;
    }
    private static final String SQL = "select fappid, fentitynum from t_perm_roledatarule where froleid = ?";

    public static List<LogOldDataRule> getOldDataRuleList(String roleId, String lang) {
        return DB.query(DBRoute.permission, SQL, new Object[]{roleId}, rs -> {
            List<LogOldDataRule> list = new ArrayList<>();
            while (rs.next()) {
                list.add(new LogOldDataRule(rs.getString(1), rs.getString(2)));
            }
            return list;
        });
    }
}
