/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class IndustryHelper {
    public static Map<Long, String> getAllIndustryInfo() {
        Map<Long, String> map = new HashMap<>();
        for (DynamicObject obj : DataStore.get().loadAll("bos_industry")) {
            map.put(obj.getLong("id"), obj.getString("name"));
        }
        return map;
    }
}
