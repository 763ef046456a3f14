/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service.usrgrp;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.permission.model.perm.req.usrgrprule.GetUsrGrpRuleReq;
import kd.bos.permission.model.perm.usrgrprule.GrpRefInfo;
import kd.bos.permission.model.perm.usrgrprule.UsrGrpRule;

/**
 * The users' sync rules of user groups, from the stored rules (perm_usrgrpsync_rule: usergroup,
 * ruleconftype, source_entity, userfieldkey, oper; entryentity: d_grpreffieldkey, d_grprefbdtype,
 * d_grprefvalue).
 */
public class UsrGrpRuleService {
    private static Iterable<DynamicObject> rules(GetUsrGrpRuleReq req) {
        java.util.List<DynamicObject> found = new java.util.ArrayList<>();
        for (DynamicObject rule : DataStore.get().loadAll("perm_usrgrpsync_rule")) {
            if ((req.getUsrGrpIdSet() == null || req.getUsrGrpIdSet().contains(rule.getLong("usergroup_id")))
                    && (req.getSourceEntNumSet() == null || req.getSourceEntNumSet().contains(rule.getString("source_entity")))) {
                found.add(rule);
            }
        }
        return found;
    }

    public static Map<Long, UsrGrpRule> getGrpRuleSimpleMap(GetUsrGrpRuleReq req) {
        Map<Long, UsrGrpRule> map = new LinkedHashMap<>();
        for (DynamicObject stored : rules(req)) {
            UsrGrpRule rule = new UsrGrpRule();
            rule.setUsrGrpId(stored.getLong("usergroup_id"));
            rule.setRuleConfType(stored.getString("ruleconftype"));
            rule.setSrcEntity(stored.getString("source_entity"));
            rule.setUserFieldKey(stored.getString("userfieldkey"));
            rule.setOper(stored.getString("oper"));
            map.put(rule.getUsrGrpId(), rule);
        }
        return map;
    }

    public static Map<Long, Set<GrpRefInfo>> getGrpRefInfoMap(GetUsrGrpRuleReq req) {
        Map<Long, Set<GrpRefInfo>> map = new LinkedHashMap<>();
        for (DynamicObject stored : rules(req)) {
            Set<GrpRefInfo> infos = map.computeIfAbsent(stored.getLong("usergroup_id"), k -> new LinkedHashSet<>());
            for (DynamicObject row : stored.getDynamicObjectCollection("entryentity")) {
                infos.add(new GrpRefInfo(row.getString("d_grpreffieldkey"), row.getString("d_grprefbdtype"),
                        row.getString("d_grprefvalue")));
            }
        }
        return map;
    }

    public static Set<Long> getUsrGrpIdSet(GetUsrGrpRuleReq req) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject stored : rules(req)) {
            ids.add(stored.getLong("usergroup_id"));
        }
        return ids;
    }
}
