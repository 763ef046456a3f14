/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;

/** Industries, from the stored industries (bd_industry). */
public class IndustryHelper {
    public static Map<Long, String> getAllIndustryInfo() {
        Map<Long, String> map = new LinkedHashMap<>();
        for (DynamicObject o : QueryServiceHelper.query("bos_industry", "id,name", null)) {
            map.put(o.getLong("id"), o.getString("name"));
        }
        return map;
    }
}
