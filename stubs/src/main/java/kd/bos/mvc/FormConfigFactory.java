/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The cached form rights of users: the stand-in caches none, so cancelling them only records
 * whose rights were cancelled.
 */
public class FormConfigFactory {
    private static final List<Long> CANCELLED = new ArrayList<>();

    public static synchronized void cancelShowFormRights(List<Long> userIds) {
        CANCELLED.addAll(userIds);
    }

    public static synchronized void cancelShowFormDataRights(List<Long> userIds, List<Map<String, String>> appEntityList) {
        CANCELLED.addAll(userIds);
    }
}
