/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.framework.gray;

import java.util.HashMap;
import java.util.Map;

/** Gray (staged) releases of apps: the stand-in runs every app in the one released group. */
public class GrayStrategy {
    public static String getAppGroup(String appNumber) {
        return null;
    }

    public static Map<String, String> getUserAppGroup(String userId, String accountId) {
        return new HashMap<>();
    }
}
