/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Business roles of the stand-in's store (perm_busirole). */
public class PermBusiRoleHelper {
    /** The id of each business role with one of the numbers, by number. */
    public static Map<String, Long> getNumIdMap(Set<String> numbers) {
        Map<String, Long> ids = new HashMap<>();
        for (DynamicObject role : QueryServiceHelper.query("perm_busirole", "id, number", new QFilter[]{new QFilter("number", "in", numbers)})) {
            ids.put(role.getString("number"), role.getLong("id"));
        }
        return ids;
    }
}
