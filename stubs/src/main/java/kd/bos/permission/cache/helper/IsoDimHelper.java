/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;

/**
 * Helps lists of data whose control type is an isolation dimension. The stand-in keeps one
 * dimension entity per field, so the list's type is handed on as it is.
 */
public class IsoDimHelper {
    public static void reWriteMultiBasedataType(GetEntityTypeEventArgs args, String fieldKey, String dimEntity) {
        if (args.getNewEntityType() == null) {
            args.setNewEntityType(args.getOriginalEntityType());
        }
    }

    /** The control type is the organisation dimension (its entity bos_org or number DIM_ORG). */
    public static boolean checkOrgDim(String ctrlType) {
        String[] dim = kd.bos.permission.cache.util.PermCommonUtil.getSuitableDimType(ctrlType);
        return "bos_org".equals(dim[1]) || "DIM_ORG".equalsIgnoreCase(dim[0]);
    }

    /** Permissions of the dimension are checked on the system tree: the organisation dimension's are. */
    public static boolean checkAuthInSysTree(String ctrlType) {
        return checkOrgDim(ctrlType);
    }
}
