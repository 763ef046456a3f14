/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;

/** The apps of the system administration scheme: the system property security.sysApps, a comma list. */
public class AdminSchemeHelper {
    public static List<String> queryAllSysApp(boolean... options) {
        String apps = System.getProperty("security.sysApps", "");
        List<String> list = new ArrayList<>();
        for (String app : apps.split(",")) {
            if (!app.trim().isEmpty()) {
                list.add(app.trim());
            }
        }
        return list;
    }
}
