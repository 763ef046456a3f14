/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Common roles of the stand-in's store (perm_role). */
public class PermRoleHelper {
    /** The id of each role with one of the numbers, by number. */
    public static Map<String, String> getRoleNumIdMap(Set<String> roleNums) {
        Map<String, String> ids = new HashMap<>();
        for (DynamicObject role : QueryServiceHelper.query("perm_role", "id, number", new QFilter[]{new QFilter("number", "in", roleNums)})) {
            ids.put(role.getString("number"), role.getString("id"));
        }
        return ids;
    }
}
