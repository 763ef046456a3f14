/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.AppInfo;
import kd.bos.form.FormConfig;

/** The forms and apps in gray release: none here, as the stand-in deploys no gray versions. */
public class PermGrayHelper {
    public static List<FormConfig> loadGrayFormConfigList(String appGroup) {
        return new ArrayList<>();
    }

    public static List<AppInfo> loadGrayAppInfoList() {
        return new ArrayList<>();
    }

    public static AppInfo findGrayAppInfoByNum(String appNumber, List<AppInfo> apps) {
        for (AppInfo app : apps) {
            if (appNumber != null && appNumber.equals(app.getNumber())) {
                return app;
            }
        }
        return null;
    }

    public static AppInfo findGrayAppInfoById(String appId) {
        for (AppInfo app : loadGrayAppInfoList()) {
            if (appId != null && appId.equals(app.getId())) {
                return app;
            }
        }
        return null;
    }
}
