/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/** The stored data rules (perm_datarule). */
public class DrHelper {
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
