/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.LogOldDataRule;

/** A role's data rules for the permission log, read from t_perm_roledatarule. */
public class PermRoleLogHelper {
    private static final String SQL = "select fbizappid, fentitytypeid from t_perm_roledatarule where froleid = ?";

    public static LogNewDataRuleWrapper getNewDataRule(String roleId, String lang) {
        LogNewDataRuleWrapper wrapper = new LogNewDataRuleWrapper();
        DB.query(DBRoute.permission, SQL, new Object[]{roleId}, rs -> {
            while (rs.next()) {
                wrapper.add(rs.getString(1), rs.getString(2));
            }
            return null;
        });
        return wrapper;
    }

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
