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

/** Apps, from the app metadata (app_&lt;id&gt;.json) and the forms' "app". */
public class AppHelper {
    /** The app of a form: the app the page was opened in, else the form's own. */
    public static String getCurAppId(String formNum, String appId) {
        if (appId != null && !appId.isEmpty()) {
            return appId;
        }
        FormMetadata meta = FormMetadata.get(formNum);
        return meta == null ? null : meta.getAppId();
    }

    public static Map<String, String> getAllAppIdNameMap(Set<String> appIds) {
        Map<String, String> names = new LinkedHashMap<>();
        for (String appId : appIds) {
            AppInfo app = AppMetadataCache.getAppInfo(appId);
            names.put(appId, app == null ? appId : app.getName().getLocaleValue());
        }
        return names;
    }

    /** Extension apps and the apps they extend: the stand-in's apps extend none. */
    public static Map<String, String> getExtAppAndOrgnlAppRel() {
        return new HashMap<>();
    }

    public static Map<String, Set<String>> getOri2ExtAppIdMap(Set<String> appIds) {
        Map<String, Set<String>> map = new HashMap<>();
        for (String appId : appIds) {
            map.put(appId, new HashSet<>());
        }
        return map;
    }

    /** An app's information; its cloud is the app metadata's "cloud". */
    public static AppInfo getMetaAppInfo(String appId) {
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        if (app == null) {
            app = new AppInfo();
            app.setId(appId);
        }
        return app;
    }
}
