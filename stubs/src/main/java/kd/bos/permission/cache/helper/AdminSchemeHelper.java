/* Stand-in for the platform's permission service API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Administrator schemes (perm_adminscheme, its entry naming admin types), their administrators
 * (perm_admin: user, admin type, type "10" virtual or "20" real) and admin groups (perm_admingroup).
 */
public class AdminSchemeHelper {
    private static List<Long> adminTypes(Long schemeId) {
        List<Long> types = new ArrayList<>();
        DynamicObject scheme = DataStore.get().load("perm_adminscheme", schemeId);
        if (scheme != null) {
            for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
                types.add(row.getLong("admintype_id"));
            }
        }
        return types;
    }

    /** Every virtual administrator of the scheme's admin types has a phone or an e-mail. */
    public static boolean isAllVirAdminBindedContact(Long schemeId) {
        List<DynamicObject> admins = DataStore.get().query("perm_admin", new QFilter[]{
                new QFilter("admintype", "in", adminTypes(schemeId)), new QFilter("type", "=", "10")});
        for (DynamicObject admin : admins) {
            DynamicObject user = admin.getDynamicObject("user");
            if (user == null || StringUtils.isBlank(user.getString("phone")) && StringUtils.isBlank(user.getString("email"))) {
                return false;
            }
        }
        return true;
    }

    /** The scheme enabled now, or null. */
    public static Long getCurEnableSchemeId() {
        List<DynamicObject> enabled = DataStore.get().query("perm_adminscheme",
                new QFilter[]{new QFilter("enable", "=", true)});
        return enabled.isEmpty() ? null : enabled.get(0).getLong("id");
    }

    /** The users administering these admin types are enabled ("1") or disabled ("0"). */
    public static void updateUserEnableStatus(Set<String> adminTypeIds, String enable, Long schemeId) {
        List<Long> types = new ArrayList<>();
        adminTypeIds.forEach(id -> types.add(Long.valueOf(id)));
        for (DynamicObject admin : DataStore.get().query("perm_admin", new QFilter[]{new QFilter("admintype", "in", types)})) {
            DynamicObject user = DataStore.get().load("bos_user", admin.get("user_id"));
            if (user != null) {
                user.set("enable", enable);
                DataStore.get().save(user);
            }
        }
    }

    /** The scheme gets its top administrator group where it has none. */
    public static void initTopAdminGroup(Long schemeId) {
        if (!DataStore.get().query("perm_admingroup", new QFilter[]{new QFilter("adminscheme", "=", schemeId)}).isEmpty()) {
            return;
        }
        DynamicObject scheme = DataStore.get().load("perm_adminscheme", schemeId);
        DynamicObject group = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("perm_admingroup"));
        group.set("number", scheme.getString("number"));
        group.set("adminscheme", schemeId);
        DataStore.get().save(group);
    }
}
