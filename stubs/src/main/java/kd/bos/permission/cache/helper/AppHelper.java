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
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.App;

/** Apps, from the app metadata (app_&lt;id&gt;.json) and the forms' "app". */
public class AppHelper {

    /** The app a log of the form is written under: the one given (by id or number), else the form's. */
    public static String getCurAppId(String formNum, String appId) {
        AppInfo app = appId == null ? null : getMetaAppInfo(appId);
        if (app != null && app.getId() != null) {
            return app.getId();
        }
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

    /** For each app given (all where none are given), the apps that extend it. */
    public static Map<String, Set<String>> getOri2ExtAppIdMap(Set<String> appIds) {
        Map<String, Set<String>> map = new LinkedHashMap<>();
        if (appIds != null) {
            for (String appId : appIds) {
                map.put(appId, new LinkedHashSet<>());
            }
        }
        apps().forEach((id, app) -> {
            if (isExtension(id, app) && (appIds == null || appIds.contains((String) app[1]))) {
                map.computeIfAbsent((String) app[1], k -> new LinkedHashSet<>()).add(id);
            }
        });
        return map;
    }

    /** The app of this key or number: from the database, else from its app metadata; an app with no key where there is none. */
    public static AppInfo getMetaAppInfo(String appIdOrNum) {
        AppInfo info = new AppInfo();
        apps().entrySet().stream().filter(e -> e.getKey().equals(appIdOrNum) || String.valueOf(e.getValue()[0]).equals(appIdOrNum))
                .findFirst().ifPresent(e -> {
                    info.setId(e.getKey());
                    info.setNumber((String) e.getValue()[0]);
                    info.setName(new LocaleString((String) e.getValue()[2]));
                    info.setCloudId((String) e.getValue()[3]);
                    info.setAppId(e.getValue()[1] == null ? e.getKey() : (String) e.getValue()[1]);
                });
        if (info.getId() == null) {
            // an app the database does not hold: from its app metadata (its cloud is the metadata's "cloud")
            AppInfo meta = AppMetadataCache.getAppInfo(appIdOrNum);
            return meta != null ? meta : info;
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
                "select app.fid, app.fnumber, app.fmasterid, appl.fname, app.fbizcloudid from t_meta_bizapp app "
                        + "left join t_meta_bizapp_l appl on appl.fid = app.fid and appl.flocaleid = ?",
                new Object[]{RequestContext.get().getLang().name()})) {
            for (Row r : ds) {
                apps.put(r.getString("fid"), new Object[]{r.getString("fnumber"), r.getString("fmasterid"), r.getString("fname"),
                        r.getString("fbizcloudid")});
            }
        }
        for (DynamicObject app : DataStore.get().loadAll("bos_devportal_bizapp")) {
            apps.putIfAbsent(String.valueOf(app.getPkValue()), new Object[]{app.getString("number"), app.getString("masterid"),
                    app.getString("name"), app.getString("bizcloud_id")});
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

    private static boolean isExtension(String id, Object[] app) {
        String master = (String) app[1];
        return master != null && !master.trim().isEmpty() && !master.equals(id);
    }

    private static App app(String id, Object[] app) {
        return new App(id, (String) app[0], (String) app[2], (String) app[3]);
    }

    /** The names of the apps given (all where none are given), by id. */
    public static Map<String, String> getAllAppIdNameMap(Collection<String> appIds) {
        Map<String, String> names = new LinkedHashMap<>();
        apps().forEach((id, app) -> {
            if (appIds == null || appIds.contains(id)) {
                names.put(id, (String) app[2]);
            }
        });
        return names;
    }

    /** The apps whose id, number or name (the field given) is one of the values, by that value. */
    public static Map<String, Set<App>> getAppMap(Set<String> values, String field) {
        int at = "number".equals(field) ? 0 : "name".equals(field) ? 2 : -1;
        Map<String, Set<App>> map = new LinkedHashMap<>();
        apps().forEach((id, app) -> {
            String value = at < 0 ? id : (String) app[at];
            if (values.contains(value)) {
                map.computeIfAbsent(value, k -> new LinkedHashSet<>()).add(app(id, app));
            }
        });
        return map;
    }
    /** The cloud of each app, by app id: a row holding the app's "bizcloud" (bos_devportal_bizapp). */
    public static Map<String, kd.bos.dataentity.entity.DynamicObject> getCloudMap(java.util.List<String> appIds) {
        Map<String, kd.bos.dataentity.entity.DynamicObject> map = new HashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject app : kd.bos.servicehelper.BusinessDataServiceHelper.load("bos_devportal_bizapp",
                "id,bizcloud", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", appIds)})) {
            map.put(app.getString("id"), app);
        }
        return map;
    }

    /** The runtime name of each app (t_meta_bizapp_l in the current language). */
    public static Map<String, String> getAppRuntimeIdNameMap(Set<String> appIds) {
        return getAllAppIdNameMap(appIds);
    }

    public static Map<String, String> getAllAppIdNameMap() {
        return getAllAppIdNameMap(null);
    }

    /** The apps given, each to its original app (itself where it extends none). */
    public static Map<String, String> getExtAppAndOrgnlAppRelPrivate(Set<String> appIds) {
        return getExtAppAndOrgnlAppRel(appIds, true);
    }

    /** The text an app sorts by: its sequence, zero-padded, else its number. */
    public static String getAppSeqStr(Map<String, AppInfo> allAppInfo, String seq, String appNumber) {
        if (seq != null && seq.trim().matches("\\d+")) {
            return String.format("%05d", Integer.parseInt(seq.trim()));
        }
        return appNumber;
    }

    /** Each app to its cloud. */
    public static Map<String, kd.bos.permission.cache.model.permbase.Cloud> getAllCloudMap() {
        return CloudHelper.getCloudMap(null);
    }
}
