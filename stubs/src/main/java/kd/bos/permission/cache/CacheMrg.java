/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache;

/** The permission caches; the stand-in reads its store each time and caches nothing to clear. */
public class CacheMrg {
    public static void clearAllCache() {
    }

    public static void clearHasEnableOldAdmin() {
        // nothing is cached
    }
}
