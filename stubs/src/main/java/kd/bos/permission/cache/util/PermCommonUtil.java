/*
 * Stand-in for the permission service layer, which cannot be had here: the permission settings
 * come from the stand-in's stored parameters (bos_perm_param, the first row; off where none).
 */
package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class PermCommonUtil {
    private static boolean param(String key) {
        List<DynamicObject> params = DataStore.get().loadAll("bos_perm_param");
        return !params.isEmpty() && params.get(0).getBoolean(key);
    }

    /** Whether lists show only the users and data within the administrator's charge. */
    public static boolean isEnableJustShowAdminCharged() {
        return param("enablejustshowadmincharged");
    }
}
