package kd.bos.permission.formplugin;

import java.util.Set;

/**
 * The role's user-group assignment form, of which only what its save task reads is here: like the
 * user assignment form, it keeps for each page the ids of the dimension members whose user groups
 * may have changed, under the same cache key, which that form's clearing also clears.
 */
public class RoleAssignUsrGrpPlugin {
    /** The ids of the dimension members of the page whose rows may have changed; empty where none. */
    public static Set<String> getMayChangedDimId(String pageId) {
        return RoleAssignUserPlugin.getIdSet(RoleAssignUserPlugin.MAY_CHANGED_DIMID + "_" + pageId);
    }
}
