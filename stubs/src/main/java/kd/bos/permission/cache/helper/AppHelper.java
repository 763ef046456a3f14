/* Stand-in for the platform's permission service API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.FormMetadata;

public class AppHelper {
    /** The app a form works in: the one it was opened from, else the app its metadata names. */
    public static String getCurAppId(String formNum, String appId) {
        if (StringUtils.isNotBlank(appId)) {
            return appId;
        }
        FormMetadata meta = FormMetadata.get(formNum);
        return meta == null ? null : meta.getAppId();
    }
}
