/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.EntDataRuleInfo;

/**
 * The data rules of common roles, read from their tables: in the new model a rule per permission
 * item (t_perm_roledatarule) and per base-data property (t_perm_roledatarule_prop); in the old one
 * the role's rule set (t_perm_roledatarules), its entities (t_perm_datarules_entry) and their rules
 * per item and property (t_perm_datarule_entry, t_perm_datarule_prop).
 */
public class DataRuleCache {
    public static Map<String, DataRulesInfo> queryCommonRoleDataRules(List<String> roleIds, boolean includeDetail) {
        Map<String, DataRulesInfo> map = new HashMap<>();
        if (roleIds.isEmpty()) {
            return map;
        }
        query(new SqlBuilder().append("select froleid, fappid, fentitynum, fpermitemid, fdataruleid, '', '' from t_perm_roledatarule where 1 = 1")
                .appendIn(" and froleid", roleIds.toArray()), map, true);
        query(new SqlBuilder().append("select froleid, fappid, fentitynum, '', fdataruleid, fpropkey, fpropentnum from t_perm_roledatarule_prop where 1 = 1")
                .appendIn(" and froleid", roleIds.toArray()), map, true);
        String sets = "from t_perm_roledatarules rdrs join t_perm_datarules_entry drse on rdrs.fdatarulesid = drse.fid ";
        query(new SqlBuilder().append("select rdrs.froleid, drse.fbizappid, drse.fentitynum, dre.fpermitemid, dre.fdataruleid, '', '', drse.fdataruleid "
                + sets + "join t_perm_datarule_entry dre on drse.fdataruleid = dre.fid where 1 = 1").appendIn(" and rdrs.froleid", roleIds.toArray()), map, false);
        query(new SqlBuilder().append("select rdrs.froleid, drse.fbizappid, drse.fentitynum, '', drp.fdataruleid, drp.fpropkey, drp.fpropentnum, drse.fdataruleid "
                + sets + "join t_perm_datarule_prop drp on drse.fdataruleid = drp.fid where 1 = 1").appendIn(" and rdrs.froleid", roleIds.toArray()), map, false);
        return map;
    }

    /** Each row (role, app, entity, item, rule, property key, property entity[, rule of the old set]) put in its role's rules. */
    private static void query(SqlBuilder sql, Map<String, DataRulesInfo> map, boolean newModel) {
        DB.query(DBRoute.permission, sql, rs -> {
            while (rs.next()) {
                DataRulesInfo rules = map.computeIfAbsent(rs.getString(1), k -> new DataRulesInfo());
                String appId = rs.getString(2);
                String entityNum = rs.getString(3);
                DataRuleInfo rule = new DataRuleInfo();
                rule.setId(Long.valueOf(rs.getString(5)));
                boolean prop = rs.getString(6) != null && !rs.getString(6).isEmpty();
                if (newModel) {
                    EntDataRuleInfo ent = rules.getEntDataRuleInfos().stream().filter(x -> appId.equals(x.getAppId())
                            && entityNum.equals(x.getEntityNum())).findFirst().orElse(null);
                    if (ent == null) {
                        ent = new EntDataRuleInfo();
                        ent.setAppId(appId);
                        ent.setEntityNum(entityNum);
                        rules.getEntDataRuleInfos().add(ent);
                    }
                    if (prop) {
                        EntDataRuleInfo.BdPropsDataRule r = new EntDataRuleInfo.BdPropsDataRule();
                        r.setPropKey(rs.getString(6));
                        r.setPropEntNum(rs.getString(7));
                        r.setDataRule(rule);
                        ent.getBdPropsDataRule().add(r);
                    } else {
                        EntDataRuleInfo.PermItemsDataRule r = new EntDataRuleInfo.PermItemsDataRule();
                        r.setPermItemId(rs.getString(4));
                        r.setDataRule(rule);
                        ent.getPermItemsDataRule().add(r);
                    }
                    continue;
                }
                DataRulesInfo.DataRulesEntryInfo entry = rules.getEntryInfos().stream().filter(x -> appId.equals(x.getAppId())
                        && entityNum.equals(x.getEntityNum())).findFirst().orElse(null);
                if (entry == null) {
                    entry = new DataRulesInfo.DataRulesEntryInfo();
                    entry.setAppId(appId);
                    entry.setEntityNum(entityNum);
                    entry.setDataRule(new DataRuleInfo());
                    entry.getDataRule().setId(Long.valueOf(rs.getString(8)));
                    entry.getDataRule().setAppId(appId);
                    entry.getDataRule().setEntityNum(entityNum);
                    rules.getEntryInfos().add(entry);
                }
                if (prop) {
                    DataRuleInfo.BdPropsDataRule r = new DataRuleInfo.BdPropsDataRule();
                    r.setPropKey(rs.getString(6));
                    r.setPropEntNum(rs.getString(7));
                    r.setDataRuleId(rule.getId());
                    r.setDataRule(rule);
                    entry.getDataRule().getBdPropsDataRule().add(r);
                } else {
                    DataRuleInfo.PermItemsDataRule r = new DataRuleInfo.PermItemsDataRule();
                    r.setPermItemId(rs.getString(4));
                    r.setDataRuleId(rule.getId());
                    r.setDataRule(rule);
                    entry.getDataRule().getPermItemsDataRule().add(r);
                }
            }
            return null;
        });
    }

    /** Empties the cache; the stand-in answers from the tables and keeps nothing. */
    public static void removeAllCache() {
    }
}
