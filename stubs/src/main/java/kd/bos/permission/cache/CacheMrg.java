/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache;

/** The permission caches; the stand-in keeps none, so clearing has nothing to drop. */
public class CacheMrg {
    public static void clearAllCache() {
    }

    public static void clearHasEnableOldAdmin() {
        // nothing is cached
    }
}
