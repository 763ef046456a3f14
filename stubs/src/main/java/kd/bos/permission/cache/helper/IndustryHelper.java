/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/** Industries, from the stored industries (bd_industry). */
public class IndustryHelper {
    public static Map<Long, String> getAllIndustryInfo() {
        Map<Long, String> map = new LinkedHashMap<>();
        for (DynamicObject industry : DataStore.get().loadAll("bd_industry")) {
            map.put(industry.getLong("id"), industry.getString("name"));
        }
        return map;
    }
}
