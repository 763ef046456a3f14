package kd.bos.permission.formplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.util.StringUtils;

/**
 * The role's user assignment form, of which only what its save tasks read is here: for each page,
 * the ids of the dimension members (dimension on the left) or of the users (users on the left)
 * whose rows may have changed are kept as JSON lists in the permission cache under the key prefix
 * and the page id, so the task rewrites only those.
 */
public class RoleAssignUserPlugin {
    /** Cache key prefix of the ids of the dimension members whose users may have changed. */
    public static final String MAY_CHANGED_DIMID = "mayChangedDimId";
    /** Cache key prefix of the ids of the users whose dimension members may have changed. */
    public static final String MAY_CHANGED_USERID = "mayChangedUserId";

    /** The ids of the users of the page whose rows may have changed; empty where none. */
    public static Set<String> getMayChangedUserId(String pageId) {
        return getIdSet(MAY_CHANGED_USERID + "_" + pageId);
    }

    /** The ids of the dimension members of the page whose rows may have changed; empty where none. */
    public static Set<String> getMayChangedDimId(String pageId) {
        return getIdSet(MAY_CHANGED_DIMID + "_" + pageId);
    }

    /** Forgets, after a save, the ids of the side that was on the left: members where dimObjInLeft, else users. */
    public static void clearMayChangedDimOrUserIdSetPageCache(String pageId, boolean dimObjInLeft) {
        CacheMrg.clearCache(CacheMrg.getType4UserRoleDim(),
                (dimObjInLeft ? MAY_CHANGED_DIMID : MAY_CHANGED_USERID) + "_" + pageId);
    }

    static Set<String> getIdSet(String key) {
        Set<String> ids = new HashSet<>();
        String json = CacheMrg.getCache(CacheMrg.getType4UserRoleDim(), key);
        if (!StringUtils.isEmpty(json)) {
            for (Object id : SerializationUtils.fromJsonString(json, List.class)) {
                ids.add(String.valueOf(id));
            }
        }
        return ids;
    }
}
