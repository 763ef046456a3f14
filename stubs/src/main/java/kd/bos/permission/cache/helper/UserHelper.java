/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.permission.cache.model.User;

public class UserHelper {
    /** Each user's main job (the job row that is not part-time) from bos_user's job entry. */
    public static Map<Long, User> getUPIFullJobMapByIds(Set<Long> userIds, String lang) {
        Map<Long, User> result = new HashMap<>();
        for (Long userId : userIds) {
            DynamicObject user = DataStore.get().load("bos_user", userId);
            if (user == null) {
                continue;
            }
            for (DynamicObject job : user.getDynamicObjectCollection("entryentity")) {
                if (!job.getBoolean("ispartjob")) {
                    long dpt = job.getLong("dpt_id");
                    result.put(userId, new User(userId, job.getString("position"), dpt == 0L ? null : dpt));
                    break;
                }
            }
        }
        return result;
    }
}
