/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.metadata.FormMetadata;
import kd.bos.orm.DataStore;

/**
 * Apps of the stand-in's store (bos_devportal_bizapp): an extension app names its original app in
 * "masterid"; an original app has none.
 */
public class AppHelper {
    /** Each app to its original app; an original app to itself. */
    public static Map<String, String> getExtAppAndOrgnlAppRel() {
        Map<String, String> rel = new HashMap<>();
        for (DynamicObject app : DataStore.get().loadAll("bos_devportal_bizapp")) {
            String id = String.valueOf(app.getPkValue());
            String master = app.getString("masterid");
            rel.put(id, master == null || master.trim().isEmpty() ? id : master);
        }
        return rel;
    }

    public static Map<String, String> getAllAppIdNameMap(Set<String> appIds) {
        Map<String, String> names = new HashMap<>();
        for (String appId : appIds) {
            DynamicObject app = DataStore.get().load("bos_devportal_bizapp", appId);
            if (app != null) {
                names.put(appId, app.getString("name"));
            }
        }
        return names;
    }

    /** Each original app asked for, to its extension apps. */
    public static Map<String, Set<String>> getOri2ExtAppIdMap(Set<String> oriAppIds) {
        Map<String, Set<String>> map = new HashMap<>();
        for (String appId : oriAppIds) {
            map.put(appId, new HashSet<>());
        }
        getExtAppAndOrgnlAppRel().forEach((app, ori) -> {
            if (!app.equals(ori) && map.containsKey(ori)) {
                map.get(ori).add(app);
            }
        });
        return map;
    }

    /** The app a form runs in: the app of this number, else the app the form's metadata names. */
    public static String getCurAppId(String formNum, String appNumber) {
        for (DynamicObject app : DataStore.get().loadAll("bos_devportal_bizapp")) {
            if (appNumber != null && appNumber.equals(app.getString("number"))) {
                return String.valueOf(app.getPkValue());
            }
        }
        FormMetadata meta = FormMetadata.get(formNum);
        return meta == null ? null : meta.getAppId();
    }

    public static AppInfo getMetaAppInfo(String appId) {
        return AppMetadataCache.getAppInfo(appId);
    }

    /** The apps the run mode leaves out: the system property security.runmode.blacklist.apps, a comma list. */
    public static Set<String> getAppIdFromBlacklist() {
        Set<String> set = new HashSet<>();
        for (String s : System.getProperty("security.runmode.blacklist.apps", "").split(",")) {
            if (!s.trim().isEmpty()) {
                set.add(s.trim());
            }
        }
        return set;
    }

    public static Map<String, String> getAllAppIdNameMap() {
        Map<String, String> names = new HashMap<>();
        for (DynamicObject app : DataStore.get().loadAll("bos_devportal_bizapp")) {
            names.put(String.valueOf(app.getPkValue()), app.getString("name"));
        }
        return names;
    }

    public static Map<String, String> getExtAppAndOrgnlAppRel(Set<String> appIds, boolean includeOriginal) {
        Map<String, String> rel = new HashMap<>();
        getExtAppAndOrgnlAppRel().forEach((app, ori) -> {
            if ((appIds == null || appIds.contains(app)) && (includeOriginal || !app.equals(ori))) {
                rel.put(app, ori);
            }
        });
        return rel;
    }

    public static Map<String, String> getAllAppIdNumberMap() {
        Map<String, String> numbers = new HashMap<>();
        for (DynamicObject app : DataStore.get().loadAll("bos_devportal_bizapp")) {
            numbers.put(String.valueOf(app.getPkValue()), app.getString("number"));
        }
        return numbers;
    }

    /** The apps of the HR clouds left out of these trees: security.hrApps, a comma list. */
    public static Set<String> getExcludeHRAppIds() {
        Set<String> set = new HashSet<>();
        for (String s : System.getProperty("security.hrApps", "").split(",")) {
            if (!s.trim().isEmpty()) {
                set.add(s.trim());
            }
        }
        return set;
    }
}
