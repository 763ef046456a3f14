/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The apps, from the metadata table t_meta_bizapp (an extension app names its original in fmasterid). */
public class AppHelper {
    private static Map<String, String[]> apps() {
        return DB.query(DBRoute.meta, "select fid, fname, fmasterid from t_meta_bizapp", rs -> {
            Map<String, String[]> map = new LinkedHashMap<>();
            while (rs.next()) {
                map.put(rs.getString(1), new String[]{rs.getString(2), rs.getString(3)});
            }
            return map;
        });
    }

    private static boolean isExtension(String id, String masterId) {
        return masterId != null && !masterId.trim().isEmpty() && !masterId.equals(id);
    }

    /** Each extension app with the app it extends. */
    public static Map<String, String> getExtAppAndOrgnlAppRel() {
        Map<String, String> rel = new LinkedHashMap<>();
        apps().forEach((id, app) -> {
            if (isExtension(id, app[1])) {
                rel.put(id, app[1]);
            }
        });
        return rel;
    }

    /** The names of the apps, by id. */
    public static Map<String, String> getAllAppIdNameMap(Collection<String> appIds) {
        Map<String, String> names = new LinkedHashMap<>();
        apps().forEach((id, app) -> {
            if (appIds.contains(id)) {
                names.put(id, app[0]);
            }
        });
        return names;
    }

    /** For each app, the apps that extend it. */
    public static Map<String, Set<String>> getOri2ExtAppIdMap(Set<String> appIds) {
        Map<String, Set<String>> map = new LinkedHashMap<>();
        for (String appId : appIds) {
            map.put(appId, new LinkedHashSet<>());
        }
        apps().forEach((id, app) -> {
            if (isExtension(id, app[1]) && map.containsKey(app[1])) {
                map.get(app[1]).add(id);
            }
        });
        return map;
    }

    /** The app of this key or number; an app with no key where there is none. */
    public static kd.bos.permission.model.perm.App getMetaAppInfo(String appIdOrNum) {
        return DB.query(DBRoute.meta, "select fid, fnumber, fname, fbizcloudid from t_meta_bizapp where fid = ? or fnumber = ?",
                new Object[]{appIdOrNum, appIdOrNum}, rs -> rs.next()
                        ? new kd.bos.permission.model.perm.App(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4))
                        : new kd.bos.permission.model.perm.App(null, null, null, null));
    }
}
