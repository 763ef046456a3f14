/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache;

/** The cache of the dimension objects a user may work on: the stand-in answers from the data, so removing has nothing to do. */
public class UserHasPermDimObjCache {
    public static void removeCache(Long userId) {
    }
}
