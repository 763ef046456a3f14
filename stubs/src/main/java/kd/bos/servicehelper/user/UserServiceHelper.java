/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/** Users' departments, read from bos_user's job entry (department, position, part-time, in charge). */
public class UserServiceHelper {
    /** The departments a user is in charge of. */
    public static List<Long> getInchargeOrgs(Long userId, boolean includeSub) {
        List<Long> orgs = new ArrayList<>();
        DynamicObject user = DataStore.get().load("bos_user", userId);
        if (user != null) {
            for (DynamicObject job : user.getDynamicObjectCollection("entryentity")) {
                if (job.getBoolean("isincharge") && job.getLong("dpt_id") != 0L) {
                    orgs.add(job.getLong("dpt_id"));
                }
            }
        }
        return orgs;
    }

    /** The department of the user's main (not part-time) job, 0 where there is none. */
    public static long getUserMainOrgId(Long userId) {
        DynamicObject user = DataStore.get().load("bos_user", userId);
        if (user != null) {
            for (DynamicObject job : user.getDynamicObjectCollection("entryentity")) {
                if (!job.getBoolean("ispartjob")) {
                    return job.getLong("dpt_id");
                }
            }
        }
        return 0L;
    }
}
