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
}
