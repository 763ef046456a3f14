package kd.bos.permission.formplugin.plugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.util.StringUtils;

/**
 * The user's role assignment form, of which only what its save task reads is here: for each page,
 * the ids of the dimension members whose roles may have changed are kept as a JSON list in the
 * permission cache under "mayChangedDimId_" and the page id, the key the task clears after a save.
 */
public class UserAssignRolePlugin {
    private static final String MAY_CHANGED_DIMID = "mayChangedDimId";

    /**
     * The ids of the dimension members of the page whose roles may have changed; empty where none.
     * The form keeps one list a page whatever the kind of left-hand list, so the kind is not read.
     */
    public static Set<String> getMayChangedDimId(int type, String pageId) {
        Set<String> ids = new HashSet<>();
        String json = CacheMrg.getCache(CacheMrg.getType4UserRoleDim(), MAY_CHANGED_DIMID + "_" + pageId);
        if (!StringUtils.isEmpty(json)) {
            for (Object id : SerializationUtils.fromJsonString(json, List.class)) {
                ids.add(String.valueOf(id));
            }
        }
        return ids;
    }
}
