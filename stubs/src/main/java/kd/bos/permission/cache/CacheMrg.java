/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache;

/** The permission caches: the stand-in answers from the data each time, so clearing counts only. */
public class CacheMrg {
    private static int cleared;

    public static synchronized void clearAllCache() {
        cleared++;
    }

    public static synchronized int getClearCount() {
        return cleared;
    }

    public static void clearHasEnableOldAdmin() {
        // nothing is cached
    }
}
