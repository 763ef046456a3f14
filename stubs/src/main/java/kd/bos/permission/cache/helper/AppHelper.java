/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.FormMetadata;

public class AppHelper {
    /** The app a log entry is written under: the one the form was opened in, else the form's own. */
    public static String getCurAppId(String formId, String appId) {
        if (StringUtils.isNotEmpty(appId)) {
            return appId;
        }
        FormMetadata meta = FormMetadata.get(formId);
        return meta == null ? null : meta.getAppId();
    }

    /** Every deployed app (t_meta_bizapp) to its original app; an app that extends none maps to itself. */
    public static java.util.Map<String, String> getExtAppAndOrgnlAppRel() {
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, "select fid, fmasterid from t_meta_bizapp", null, rs -> {
            java.util.Map<String, String> map = new java.util.HashMap<>();
            while (rs.next()) {
                String master = rs.getString(2);
                map.put(rs.getString(1), master == null || master.trim().isEmpty() ? rs.getString(1) : master);
            }
            return map;
        });
    }

    /** The original apps given, each to the apps extending it. */
    public static java.util.Map<String, java.util.Set<String>> getOri2ExtAppIdMap(java.util.Set<String> appIds) {
        java.util.Map<String, java.util.Set<String>> map = new java.util.HashMap<>();
        getExtAppAndOrgnlAppRel().forEach((app, master) -> {
            if (!app.equals(master) && (appIds == null || appIds.contains(master))) {
                map.computeIfAbsent(master, k -> new java.util.HashSet<>()).add(app);
            }
        });
        return map;
    }

    /** App id to name of the apps (bos_devportal_bizapp) given, or of all. */
    public static java.util.Map<String, String> getAllAppIdNameMap(java.util.Set<String> appIds) {
        java.util.Map<String, String> map = new java.util.HashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject app : kd.bos.orm.DataStore.get().loadAll("bos_devportal_bizapp")) {
            String id = String.valueOf(app.getPkValue());
            if (appIds == null || appIds.contains(id)) {
                map.put(id, app.getString("name"));
            }
        }
        return map;
    }

    /** The app of the id (bos_devportal_bizapp), or null. */
    public static kd.bos.entity.AppInfo getMetaAppInfo(String appId) {
        kd.bos.dataentity.entity.DynamicObject app = kd.bos.orm.DataStore.get().load("bos_devportal_bizapp", appId);
        if (app == null) {
            return null;
        }
        kd.bos.entity.AppInfo info = new kd.bos.entity.AppInfo();
        info.setId(appId);
        info.setNumber(app.getString("number"));
        info.setName(new kd.bos.dataentity.entity.LocaleString(app.getString("name")));
        return info;
    }

    public static java.util.Map<String, String> getAllAppIdNameMap() {
        return getAllAppIdNameMap(null);
    }

    /** App id to number of every app (bos_devportal_bizapp). */
    public static java.util.Map<String, String> getAllAppIdNumberMap() {
        java.util.Map<String, String> map = new java.util.HashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject app : kd.bos.orm.DataStore.get().loadAll("bos_devportal_bizapp")) {
            map.put(String.valueOf(app.getPkValue()), app.getString("number"));
        }
        return map;
    }

    /** The apps this run mode hides: the setting perm.runmode.blacklist.apps, comma separated. */
    public static java.util.Set<String> getAppIdFromBlacklist() {
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (String s : System.getProperty("perm.runmode.blacklist.apps", "").split(",")) {
            if (!s.trim().isEmpty()) {
                ids.add(s.trim());
            }
        }
        return ids;
    }
}
