/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The app entries an app publishes that no menu of that app opens. */
public class PublishNoMenuAuthorizeUtil {
    /**
     * One row for each form an app publishes without a menu of its own for it: the form's app and
     * cloud, the form, and the app publishing it without a menu. With clouds given, only apps in
     * those clouds.
     */
    public static List<Map<String, String>> getList(Set<String> cloudIds) {
        Map<String, String[]> apps = AppEntryInfo.apps();
        Map<String, List<String>> empty = new LinkedHashMap<>();
        Map<String, Map<String, List<String>>> menus = AppEntryInfo.menus(apps.keySet());
        List<Map<String, String>> rows = new ArrayList<>();
        for (String[] form : AppEntryInfo.forms().values()) {
            String[] app = apps.get(form[3]);
            if (app == null || !cloudIds.isEmpty() && !cloudIds.contains(app[3])
                    || menus.getOrDefault(app[0], empty).containsKey(form[1])) {
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            AppEntryInfo.putApp(row, "", app);
            AppEntryInfo.putEntry(row, form);
            AppEntryInfo.putApp(row, "publishNoMenu", app);
            rows.add(row);
        }
        return rows;
    }
}
