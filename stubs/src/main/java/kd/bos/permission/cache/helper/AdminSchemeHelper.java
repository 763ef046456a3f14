/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The administrator schemes' system apps: the apps of the system cloud (number SYS). */
public class AdminSchemeHelper {
    public static List<String> queryAllSysApp(boolean includeExt, boolean onlyDeployed) {
        return queryAllSysApp(includeExt, onlyDeployed, false);
    }

    public static List<String> queryAllSysApp(boolean includeExt, boolean onlyDeployed, boolean onlyOriginal) {
        List<String> ids = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("AdminSchemeHelper.sysApps", DBRoute.meta,
                "select app.fid, app.fmasterid, app.fdeploystatus from t_meta_bizapp app join t_meta_bizcloud c "
                        + "on c.fid = app.fbizcloudid where c.fnumber = 'SYS'", null)) {
            for (Row r : ds) {
                boolean ext = r.getString("fmasterid") != null && !r.getString("fmasterid").equals(r.getString("fid"));
                if ((onlyDeployed && !"2".equals(r.getString("fdeploystatus"))) || ((onlyOriginal || !includeExt) && ext)) {
                    continue;
                }
                ids.add(r.getString("fid"));
            }
        }
        return ids;
    }
    public static List<String> queryAllSysApp(boolean... options) {
        String apps = System.getProperty("security.sysApps", "");
        List<String> list = new ArrayList<>();
        for (String app : apps.split(",")) {
            if (!app.trim().isEmpty()) {
                list.add(app.trim());
            }
        }
        return list;
    }

    private static java.util.List<Long> adminTypes(Long schemeId) {
        java.util.List<Long> types = new java.util.ArrayList<>();
        kd.bos.dataentity.entity.DynamicObject scheme = kd.bos.orm.DataStore.get().load("perm_adminscheme", schemeId);
        if (scheme != null) {
            for (kd.bos.dataentity.entity.DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
                types.add(row.getLong("admintype_id"));
            }
        }
        return types;
    }

    /** Every virtual administrator of the scheme's admin types has a phone or an e-mail. */
    public static boolean isAllVirAdminBindedContact(Long schemeId) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> admins = kd.bos.orm.DataStore.get().query("perm_admin", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("admintype", "in", adminTypes(schemeId)), new kd.bos.orm.query.QFilter("type", "=", "10")});
        for (kd.bos.dataentity.entity.DynamicObject admin : admins) {
            kd.bos.dataentity.entity.DynamicObject user = admin.getDynamicObject("user");
            if (user == null || kd.bos.dataentity.utils.StringUtils.isBlank(user.getString("phone")) && kd.bos.dataentity.utils.StringUtils.isBlank(user.getString("email"))) {
                return false;
            }
        }
        return true;
    }

    /** The scheme enabled now, or null. */
    public static Long getCurEnableSchemeId() {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> enabled = kd.bos.orm.DataStore.get().query("perm_adminscheme",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("enable", "=", true)});
        return enabled.isEmpty() ? null : enabled.get(0).getLong("id");
    }

    /** The users administering these admin types are enabled ("1") or disabled ("0"). */
    public static void updateUserEnableStatus(java.util.Set<String> adminTypeIds, String enable, Long schemeId) {
        java.util.List<Long> types = new java.util.ArrayList<>();
        adminTypeIds.forEach(id -> types.add(Long.valueOf(id)));
        for (kd.bos.dataentity.entity.DynamicObject admin : kd.bos.orm.DataStore.get().query("perm_admin", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("admintype", "in", types)})) {
            kd.bos.dataentity.entity.DynamicObject user = kd.bos.orm.DataStore.get().load("bos_user", admin.get("user_id"));
            if (user != null) {
                user.set("enable", enable);
                kd.bos.orm.DataStore.get().save(user);
            }
        }
    }

    /** The scheme gets its top administrator group where it has none. */
    public static void initTopAdminGroup(Long schemeId) {
        if (!kd.bos.orm.DataStore.get().query("perm_admingroup", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("adminscheme", "=", schemeId)}).isEmpty()) {
            return;
        }
        kd.bos.dataentity.entity.DynamicObject scheme = kd.bos.orm.DataStore.get().load("perm_adminscheme", schemeId);
        kd.bos.dataentity.entity.DynamicObject group = new kd.bos.dataentity.entity.DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("perm_admingroup"));
        group.set("number", scheme.getString("number"));
        group.set("adminscheme", schemeId);
        kd.bos.orm.DataStore.get().save(group);
    }
}
