/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import java.util.HashMap;
import kd.bos.orm.DataStore;

/** Industries, from the stored industries (bd_industry). */
public class IndustryHelper {
    /** The stored industries (bos_industry), their names by key. */
    public static Map<Long, String> getAllIndustryInfo() {
        Map<Long, String> map = new LinkedHashMap<>();
        for (DynamicObject i : DataStore.get().loadAll("bos_industry")) {
            map.put(i.getLong("id"), i.getString("name"));
        }
        return map;
    }
}
