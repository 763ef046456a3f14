/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.mvc;

import java.util.List;
import java.util.Map;

/** The forms' configurations; the stand-in keeps no data-rights cache, so there is nothing to cancel. */
public class FormConfigFactory {
    public static void cancelShowFormDataRights(List<Long> userIds, List<Map<String, String>> appEntities) {
    }
}
