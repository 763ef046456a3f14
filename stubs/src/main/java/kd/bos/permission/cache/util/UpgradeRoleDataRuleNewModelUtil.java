/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.bos.permission.model.PermResult;

/**
 * Moves the roles' data rules to the new model: each rule a role holds through its data-rule
 * schemes (t_perm_roledatarules, t_perm_datarules_entry, t_perm_datarule_entry) becomes a row of
 * t_perm_roledatarule, and the settings row (perm_olddataruleenable, id 1) turns the new rules and
 * the new model on.
 */
public class UpgradeRoleDataRuleNewModelUtil {
    private static final String OLD_RULES = "select rdrs.froleid, drse.fbizappid, drse.fentitynum, dre.fpermitemid, dre.fdataruleid "
            + "from t_perm_roledatarules rdrs join t_perm_datarules_entry drse on rdrs.fdatarulesid = drse.fid "
            + "join t_perm_datarule_entry dre on drse.fdataruleid = dre.fid "
            + "where not exists (select 1 from t_perm_roledatarule rdr where rdr.froleid = rdrs.froleid "
            + "and rdr.fentitynum = drse.fentitynum and rdr.fpermitemid = dre.fpermitemid and rdr.fdataruleid = dre.fdataruleid)";
    private static final String INSERT = "insert into t_perm_roledatarule (fid, froleid, fappid, fentitynum, fpermitemid, fdataruleid) "
            + "values (?, ?, ?, ?, ?, ?)";

    /** Upgrades the rules of all roles (0) and answers how many rows were written. */
    public static PermResult upgrade(int scope) {
        List<Object[]> rows = DB.query(DBRoute.permission, OLD_RULES, null, rs -> {
            List<Object[]> list = new ArrayList<>();
            while (rs.next()) {
                list.add(new Object[]{DB.genStringId("t_perm_roledatarule"), rs.getString(1), rs.getString(2),
                        rs.getString(3), rs.getString(4), rs.getString(5)});
            }
            return list;
        });
        for (Object[] row : rows) {
            DB.execute(DBRoute.permission, INSERT, row);
        }
        DynamicObject settings = DataStore.get().load("perm_olddataruleenable", 1L);
        if (settings == null) {
            settings = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("perm_olddataruleenable"));
            settings.set("id", 1L);
        }
        settings.set("enable_olddatarule", false);
        settings.set("enable_roledr_newmodel", true);
        DataStore.get().save(settings);
        return new PermResult(0, rows.size() + " role data rule rows moved to the new model.", null);
    }
}
