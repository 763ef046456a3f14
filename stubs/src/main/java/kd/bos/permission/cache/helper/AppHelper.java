/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.metadata.FormMetadata;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.LocaleString;

/** Apps, from the app metadata (app_&lt;id&gt;.json) and the forms' "app". */
public class AppHelper {

    /** The app a log of the form is written under: the one given, else the form's. */
    public static String getCurAppId(String formNum, String appId) {
        if (appId != null && !appId.isEmpty()) {
            return appId;
        }
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(formNum);
        return type == null ? null : type.getAppId();
    }

    public static Map<String, String> getAllAppIdNameMap(Set<String> appIds) {
        Map<String, String> map = new HashMap<>();
        apps().forEach((id, app) -> {
            if (appIds == null || appIds.contains(id)) {
                map.put(id, (String) app[2]);
            }
        });
        if (appIds != null) {
            // apps the database does not hold: from their app metadata, else their id
            for (String appId : appIds) {
                if (!map.containsKey(appId)) {
                    AppInfo app = AppMetadataCache.getAppInfo(appId);
                    map.put(appId, app == null ? appId : app.getName().getLocaleValue());
                }
            }
        }
        return map;
    }

    /** Every app to its original app (an app that extends none maps to itself). */
    public static Map<String, String> getExtAppAndOrgnlAppRel() {
        return getExtAppAndOrgnlAppRel(null, true);
    }

    /** The original apps given, each to its extension apps. */
    public static Map<String, Set<String>> getOri2ExtAppIdMap(Set<String> appIds) {
        Map<String, Set<String>> map = new HashMap<>();
        if (appIds != null) {
            for (String appId : appIds) {
                map.put(appId, new HashSet<>());
            }
        }
        getExtAppAndOrgnlAppRel(null, false).forEach((ext, ori) -> {
            if (appIds == null || appIds.contains(ori)) {
                map.computeIfAbsent(ori, k -> new HashSet<>()).add(ext);
            }
        });
        return map;
    }

    /** The app of the id or number. */
    public static AppInfo getMetaAppInfo(String app) {
        for (Map.Entry<String, Object[]> e : apps().entrySet()) {
            if (e.getKey().equals(app) || e.getValue()[0].equals(app)) {
                AppInfo info = new AppInfo();
                info.setId(e.getKey());
                info.setNumber((String) e.getValue()[0]);
                info.setName(new LocaleString((String) e.getValue()[2]));
                return info;
            }
        }
        // an app the database does not hold: from its app metadata (its cloud is the metadata's "cloud")
        AppInfo info = AppMetadataCache.getAppInfo(app);
        if (info == null) {
            info = new AppInfo();
            info.setId(app);
        }
        return info;
    }
    /**
     * The number of each app's original app, by app id, for the apps that exist. The stand-in's apps
     * extend none, so each is its own original.
     */
    public static Map<String, String> getAppIdOriNumMap(Set<String> appIds) {
        Map<String, String> numbers = new HashMap<>();
        for (String appId : appIds) {
            AppInfo app = AppMetadataCache.getAppInfo(appId);
            if (app != null) {
                numbers.put(appId, app.getNumber());
            }
        }
        return numbers;
    }

    private static Map<String, Object[]> apps() {
        Map<String, Object[]> apps = new LinkedHashMap<>();
        try (DataSet ds = DB.queryDataSet("AppHelper.apps", DBRoute.meta,
                "select app.fid, app.fnumber, app.fmasterid, appl.fname from t_meta_bizapp app "
                        + "left join t_meta_bizapp_l appl on appl.fid = app.fid and appl.flocaleid = ?",
                new Object[]{RequestContext.get().getLang().name()})) {
            for (Row r : ds) {
                apps.put(r.getString("fid"), new Object[]{r.getString("fnumber"), r.getString("fmasterid"), r.getString("fname")});
            }
        }
        return apps;
    }

    /** The original apps of the apps given (an app that extends none is its own). */
    public static Set<String> getAppId(Set<String> appIds) {
        Map<String, Object[]> apps = apps();
        Set<String> out = new HashSet<>();
        for (String id : appIds) {
            Object[] app = apps.get(id);
            out.add(app == null || app[1] == null ? id : (String) app[1]);
        }
        return out;
    }

    public static Map<String, String> getAllAppIdNumberMap() {
        Map<String, String> map = new HashMap<>();
        apps().forEach((id, app) -> map.put(id, (String) app[0]));
        return map;
    }

    /** The apps the run mode hides (setting perm.runmode.blacklist.apps, comma separated). */
    public static Set<String> getAppIdFromBlacklist() {
        return csv(System.getProperty("perm.runmode.blacklist.apps", ""));
    }

    /** The HR apps not shown here (setting perm.exclude.hr.apps, comma separated). */
    public static Set<String> getExcludeHRAppIds() {
        return csv(System.getProperty("perm.exclude.hr.apps", ""));
    }

    private static Set<String> csv(String value) {
        Set<String> out = new HashSet<>();
        for (String s : value.split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    public static Map<String, String> getExtAppAndOrgnlAppRel(Set<String> appIds, boolean includeSelf) {
        Map<String, String> map = new HashMap<>();
        apps().forEach((id, app) -> {
            if (appIds != null && !appIds.contains(id)) {
                return;
            }
            String master = app[1] == null || ((String) app[1]).isEmpty() ? id : (String) app[1];
            if (includeSelf || !master.equals(id)) {
                map.put(id, master);
            }
        });
        return map;
    }
}
