/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.helper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import java.util.ArrayList;
import java.util.List;
import kd.bos.permission.log.model.LogOldDataRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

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

    /** The old data rules of the role: the app and entity of each row of its data permissions (perm_roledataperm, perm_dataperm). */
    public static List<LogOldDataRule> getOldDataRuleList(String roleId, String lang) {
        List<LogOldDataRule> list = new ArrayList<>();
        for (DynamicObject link : DataStore.get().query("perm_roledataperm", new QFilter[]{new QFilter("role.id", "=", roleId)})) {
            DynamicObject dataPerm = DataStore.get().load("perm_dataperm", link.getRaw("datapermid"));
            for (DynamicObject row : dataPerm == null ? List.<DynamicObject>of() : dataPerm.getDynamicObjectCollection("entitytypelist")) {
                list.add(new LogOldDataRule(String.valueOf(row.getRaw("bizapp")), String.valueOf(row.getRaw("entitytype"))));
            }
        }
        return list;
    }
}
