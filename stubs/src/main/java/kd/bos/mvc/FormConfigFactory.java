/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.mvc;

import java.util.List;
import java.util.Map;

/** The form configurations the platform caches per user; the stand-in caches none, so nothing is cleared. */
public class FormConfigFactory {
    public static void cancelShowFormDataRights(List<Long> userIds, List<Map<String, String>> appEntityList) {
    }
}
