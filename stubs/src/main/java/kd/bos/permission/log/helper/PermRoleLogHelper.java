/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.helper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;

public class PermRoleLogHelper {
    /** The data rules of a role (t_perm_roledatarules with t_perm_datarules_entry). */
    public static LogNewDataRuleWrapper getNewDataRule(String roleId, String lang) {
        LogNewDataRuleWrapper wrapper = new LogNewDataRuleWrapper();
        DB.query(DBRoute.permission, "select drse.fbizappid, drse.fentitynum from t_perm_roledatarules rdrs "
                + "join t_perm_datarules_entry drse on rdrs.fdatarulesid = drse.fid where rdrs.froleid = ?",
                new Object[]{roleId}, rs -> {
                    while (rs.next()) {
                        wrapper.getNewDRAppEntitySet().add(rs.getString(1) + "|" + rs.getString(2));
                    }
                    return null;
                });
        return wrapper;
    }
}
