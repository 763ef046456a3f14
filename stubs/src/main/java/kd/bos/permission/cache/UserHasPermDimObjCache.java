/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache;

/** The cache of the dimension objects a user may work on: the stand-in answers from the data, so removing counts only. */
public class UserHasPermDimObjCache {
    private static int removed;

    public static synchronized void removeCache(Long userId) {
        removed++;
    }

    public static synchronized int getRemoveCount() {
        return removed;
    }
}
