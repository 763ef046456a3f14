/* Stand-in for the platform's permission service API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache;

/** The users' menu cache; the stand-in reads the stored data each time and caches nothing. */
public class UserMenuCache {
    public static void removeUserMenuAllCache() {
        // nothing is cached
    }

    public static void removeCache(Long userId) {
        // nothing is cached
    }
}
