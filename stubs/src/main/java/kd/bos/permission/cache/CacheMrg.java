/* Stand-in for the platform's permission service API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache;

/** The permission caches; the stand-in reads the stored data each time and caches nothing. */
public class CacheMrg {
    public static void clearAllCache() {
        // nothing is cached
    }

    public static void clearHasEnableOldAdmin() {
        // nothing is cached
    }
}
