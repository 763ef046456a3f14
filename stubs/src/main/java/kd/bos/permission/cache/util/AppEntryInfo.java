/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.devportal.AppMenuElement;

/**
 * The app entries of the stand-in: the forms each deployed app publishes (t_meta_formdesign with
 * their app, its cloud and names) and the menus of each app (AppMetadataCache), read for the
 * entry reports.
 */
final class AppEntryInfo {
    private AppEntryInfo() {
    }

    /** The deployed apps, each {appId, appNumber, appName, cloudId, cloudNumber, cloudName}, by id. */
    static Map<String, String[]> apps() {
        Map<String, String[]> apps = new LinkedHashMap<>();
        String lang = RequestContext.get().getLang().name();
        try (DataSet ds = DB.queryDataSet("AppEntryInfo.apps", DBRoute.meta, "select a.fid, a.fnumber, al.fname, c.fid cid, c.fnumber cnumber,"
                + " cl.fname cname from t_meta_bizapp a left join t_meta_bizapp_l al on al.fid = a.fid and al.flocaleid = ?"
                + " left join t_meta_bizcloud c on c.fid = a.fbizcloudid left join t_meta_bizcloud_l cl on cl.fid = c.fid and cl.flocaleid = ?"
                + " where a.fdeploystatus = '2' order by a.fnumber", new Object[]{lang, lang})) {
            for (Row r : ds) {
                apps.put(r.getString("fid"), new String[]{r.getString("fid"), r.getString("fnumber"), r.getString("fname"),
                        r.getString("cid"), r.getString("cnumber"), r.getString("cname")});
            }
        }
        return apps;
    }

    /** The published forms, each {entId, entNum, entName, appId}, by number. */
    static Map<String, String[]> forms() {
        Map<String, String[]> forms = new LinkedHashMap<>();
        try (DataSet ds = DB.queryDataSet("AppEntryInfo.forms", DBRoute.meta,
                "select fentityid, fnumber, fname, fbizappid from t_meta_formdesign where fbizappid is not null order by fnumber", null)) {
            for (Row r : ds) {
                forms.put(r.getString("fnumber"), new String[]{r.getString("fentityid"), r.getString("fnumber"), r.getString("fname"),
                        r.getString("fbizappid")});
            }
        }
        return forms;
    }

    /** The menus of each app: form number to the menu names, by app id. */
    static Map<String, Map<String, List<String>>> menus(Set<String> appIds) {
        Map<String, Map<String, List<String>>> menus = new HashMap<>();
        for (String appId : appIds) {
            for (AppMenuElement m : AppMetadataCache.getAppMenuElements(appId)) {
                if (m.getFormNumber() != null) {
                    menus.computeIfAbsent(appId, k -> new HashMap<>()).computeIfAbsent(m.getFormNumber(), k -> new ArrayList<>()).add(m.getName());
                }
            }
        }
        return menus;
    }

    /** A report row of an entry: its app and cloud under the keys given a prefix (cloudId, appName, ...) and the entry. */
    static void putApp(Map<String, String> row, String prefix, String[] app) {
        row.put(key(prefix, "cloudId"), app[3]);
        row.put(key(prefix, "cloudNumber"), app[4]);
        row.put(key(prefix, "cloudName"), app[5]);
        row.put(key(prefix, "appId"), app[0]);
        row.put(key(prefix, "appNumber"), app[1]);
        row.put(key(prefix, "appName"), app[2]);
    }

    private static String key(String prefix, String name) {
        return prefix.isEmpty() ? name : prefix + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    static void putEntry(Map<String, String> row, String[] form) {
        row.put("entId", form[0]);
        row.put("entNum", form[1]);
        row.put("entName", form[2]);
    }
}
