/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.permission.cache.model.Org;

/** Organisations, from the stored organisations (bos_org). */
public class OrgHelper {
    public static Map<Long, Org> getOrgMap(List<Long> orgIds) {
        Map<Long, Org> map = new HashMap<>();
        for (Long id : orgIds) {
            DynamicObject org = DataStore.get().load("bos_org", id);
            if (org != null) {
                map.put(id, new Org(id, org.getString("name")));
            }
        }
        return map;
    }
}
