/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/** The organisations. */
public class OrgUnitServiceHelper {
    /** The root organisation: the first one stored (the lowest id), or null where none is. */
    public static Long getRootOrgId() {
        Long root = null;
        for (DynamicObject org : DataStore.get().loadAll("bos_org")) {
            if (root == null || org.getLong("id") < root) {
                root = org.getLong("id");
            }
        }
        return root;
    }
}
