/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.mvc;

import java.util.List;
import java.util.Map;

/** The platform's per-user form configuration cache; the stand-in keeps none, so nothing is held to cancel. */
public class FormConfigFactory {
    public static void cancelShowFormDataRights(List<Long> userIds, List<Map<String, String>> appEntityList) {
    }
}
