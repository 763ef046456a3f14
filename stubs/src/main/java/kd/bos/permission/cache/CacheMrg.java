/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache;

import kd.bos.mvc.FormRuntime;

/**
 * The permission service's cache manager. The stand-in's permission answers are read from its data
 * each time, so there is nothing held to drop: each clear is recorded where the user sees it.
 */
public class CacheMrg {
    public static void clearAllCache() {
        cleared("all permission caches");
    }

    public static void clearHasEnableOldAdmin() {
        cleared("old administrator mode flag");
    }

    public static void clearAllLocalCache() {
        cleared("local permission caches");
    }

    public static void clearType4EditingPermUserId() {
        cleared("users editing permissions");
    }

    private static void cleared(String what) {
        FormRuntime.log("cache cleared: " + what);
    }
}
