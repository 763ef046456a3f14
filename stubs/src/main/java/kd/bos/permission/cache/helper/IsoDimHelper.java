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

    /** An organisation dimension: bos_org. */
    public static boolean checkOrgDim(String dimension) {
        return "bos_org".equals(dimension) || "DIM_ORG".equals(dimension);
    }
}
