/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.resource.ResManager;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/** Texts of the data rules. */
public class DrHelper {
    /** The words before a dimension's name in a "has rights in" condition. */
    public static String getMyHasRightPrefixDesc() {
        return ResManager.loadKDString("属于我有权的", "DrHelper_0", "bos-permission-cache");
    }

    /** Every data rule by id: its number and name. */
    public static Map<Long, Map<String, Object>> getAllDrDetailMap() {
        Map<Long, Map<String, Object>> map = new LinkedHashMap<>();
        for (DynamicObject rule : QueryServiceHelper.query("perm_datarule", "id,number,name", null)) {
            Map<String, Object> detail = new HashMap<>(4);
            detail.put("number", rule.get("number"));
            detail.put("name", rule.get("name"));
            map.put(rule.getLong("id"), detail);
        }
        return map;
    }
}
