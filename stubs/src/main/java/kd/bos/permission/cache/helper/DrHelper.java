/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.resource.ResManager;

/** Texts of the data rules. */
public class DrHelper {
    /** The words before a dimension's name in a "has rights in" condition. */
    public static String getMyHasRightPrefixDesc() {
        return ResManager.loadKDString("属于我有权的", "DrHelper_0", "bos-permission-cache");
    }
}
