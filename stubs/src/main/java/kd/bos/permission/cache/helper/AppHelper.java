/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;

/** Apps, from the stand-in's app metadata. */
public class AppHelper {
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

    /** The app's metadata, or null. */
    public static AppInfo getMetaAppInfo(String appId) {
        return AppMetadataCache.getAppInfo(appId);
    }

    /** The app a form's log is written under: the one given, else the app of the form's metadata. */
    public static String getCurAppId(String formNum, String appId) {
        if (appId != null && !appId.isEmpty()) {
            return appId;
        }
        kd.bos.metadata.FormMetadata meta = kd.bos.metadata.FormMetadata.get(formNum);
        return meta == null ? null : meta.getAppId();
    }
}
