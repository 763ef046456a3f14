/* Stand-in for the platform's permission service API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache;

import java.util.List;

/** The users' app cache; the stand-in reads the stored data each time and caches nothing. */
public class UserAppCache {
    public static void removeCache(List<Long> userIds) {
        // nothing is cached
    }

    public static void removeCache(Long userId) {
        // nothing is cached
    }
}
