/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.DataRuleInfoSerializeUtil;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.servicehelper.QueryServiceHelper;

/** The data rules of common roles, stored as JSON per role (perm_roledatarule: role, rules). */
public class DataRuleCache {
    public static Map<String, DataRulesInfo> queryCommonRoleDataRules(List<String> roleIds, boolean includeDetail) {
        Map<String, DataRulesInfo> map = new HashMap<>();
        for (DynamicObject o : QueryServiceHelper.query("perm_roledatarule", "role,rules", new QFilter[]{new QFilter("role", "in", roleIds)})) {
            map.put(o.getString("role"), DataRuleInfoSerializeUtil.fromJsonStrForDataRulesInfoNewMdl(o.getString("rules")));
        }
        return map;
    }

    /** Empties the cache; the stand-in answers from the store and keeps nothing. */
    public static void removeAllCache() {
    }
}
