/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.framework.gray;

import java.util.HashMap;
import java.util.Map;

/** The gray release groups of apps (settings gray.appgroup.<app number>=group). */
public class GrayStrategy {
    /** The gray group of each app in gray release for the user. */
    public static Map<String, String> getUserAppGroup(String userId, String accountId) {
        Map<String, String> map = new HashMap<>();
        System.getProperties().forEach((k, v) -> {
            if (k.toString().startsWith("gray.appgroup.")) {
                map.put(k.toString().substring("gray.appgroup.".length()), v.toString());
            }
        });
        return map;
    }

    public static String getAppGroup(String appNumber) {
        return System.getProperty("gray.appgroup." + appNumber);
    }
}
