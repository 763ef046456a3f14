/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Permission items, from t_perm_permitem: id to number. */
public class PermItemHelper {
    public static Map<String, String> getAllPermItemIdNameMap() {
        return DB.query(DBRoute.permission, "select fid, fnumber from t_perm_permitem", null, rs -> {
            Map<String, String> map = new HashMap<>();
            while (rs.next()) {
                map.put(rs.getString(1), rs.getString(2));
            }
            return map;
        });
    }
}
