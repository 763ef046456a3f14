/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class PermVerifyUtil {
    /** For each number, whether the entity stores an object of it. */
    public static Map<String, Boolean> getExistMapByNum(String entity, Set<String> numbers) {
        Map<String, Boolean> map = new LinkedHashMap<>();
        for (String n : numbers) {
            map.put(n, Boolean.FALSE);
        }
        QFilter filter = new QFilter("number", "in", new ArrayList<>(numbers));
        for (DynamicObject o : DataStore.get().query(entity, new QFilter[]{filter})) {
            map.put(o.getString("number"), Boolean.TRUE);
        }
        return map;
    }
}
