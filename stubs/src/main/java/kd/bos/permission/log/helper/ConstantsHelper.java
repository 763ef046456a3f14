/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.helper;

import kd.bos.metadata.FormMetadata;

/** Texts of the permission log. */
public class ConstantsHelper {
    /** Where a change of a common role's users came from: the name of the form it was made on. */
    public static String getCommonRoleAssignorguserBusifrom(String formNum) {
        FormMetadata meta = formNum == null ? null : FormMetadata.get(formNum);
        return meta == null ? formNum : meta.getName();
    }
}
