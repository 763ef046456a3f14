/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.servicehelper.smc;

import java.util.HashSet;
import java.util.Set;

/** The tenant's management of apps and clouds: those disabled are named by security.disabledApps and security.disabledClouds. */
public class ManageServiceHelper {
    public static Set<String> getDisabledAppIds() {
        return setting("security.disabledApps");
    }

    public static Set<String> getDisabledCloudIds() {
        return setting("security.disabledClouds");
    }

    private static Set<String> setting(String key) {
        Set<String> set = new HashSet<>();
        for (String s : System.getProperty(key, "").split(",")) {
            if (!s.trim().isEmpty()) {
                set.add(s.trim());
            }
        }
        return set;
    }
}
