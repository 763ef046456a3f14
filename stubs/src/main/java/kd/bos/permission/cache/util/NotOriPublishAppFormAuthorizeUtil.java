/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The app entries whose menus sit in another app than the one that publishes them. */
public class NotOriPublishAppFormAuthorizeUtil {
    /**
     * One row for each menu of an app that opens a form published by another app: the form's app
     * and cloud, the form, the menu's app and cloud and the menu's name. With clouds given, only
     * forms of apps in those clouds.
     */
    public static List<Map<String, String>> getList(Set<String> cloudIds) {
        Map<String, String[]> apps = AppEntryInfo.apps();
        Map<String, String[]> forms = AppEntryInfo.forms();
        List<Map<String, String>> rows = new ArrayList<>();
        AppEntryInfo.menus(apps.keySet()).forEach((menuAppId, menuForms) -> menuForms.forEach((formNum, menuNames) -> {
            String[] form = forms.get(formNum);
            String[] app = form == null ? null : apps.get(form[3]);
            if (app == null || app[0].equals(menuAppId) || !cloudIds.isEmpty() && !cloudIds.contains(app[3])) {
                return;
            }
            for (String menuName : menuNames) {
                Map<String, String> row = new LinkedHashMap<>();
                AppEntryInfo.putApp(row, "", app);
                AppEntryInfo.putEntry(row, form);
                AppEntryInfo.putApp(row, "menu", apps.get(menuAppId));
                row.put("menuName", menuName);
                rows.add(row);
            }
        }));
        return rows;
    }
}
