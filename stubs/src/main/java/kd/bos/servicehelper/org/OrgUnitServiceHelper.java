/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/** The organisations (bos_org). */
public class OrgUnitServiceHelper {
    /** The root organisation: the first stored. */
    public static long getRootOrgId() {
        long first = 0L;
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            if (first == 0L) {
                first = org.getLong("id");
            }
        }
        return first;
    }
}
