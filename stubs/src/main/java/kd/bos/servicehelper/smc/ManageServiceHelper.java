/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.servicehelper.smc;

import java.util.HashSet;
import java.util.Set;

/** The apps and clouds the service management has disabled (settings perm.disabled.apps / perm.disabled.clouds). */
public class ManageServiceHelper {
    public static Set<String> getDisabledAppIds() {
        return csv(System.getProperty("perm.disabled.apps", ""));
    }

    public static Set<String> getDisabledCloudIds() {
        return csv(System.getProperty("perm.disabled.clouds", ""));
    }

    private static Set<String> csv(String value) {
        Set<String> out = new HashSet<>();
        for (String s : value.split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }
}
