/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The permission items (t_perm_permitem, names in t_perm_permitem_l). */
public class PermItemHelper {
    public static Map<String, String> getAllPermItemIdNameMap() {
        Map<String, String> map = new HashMap<>();
        try (DataSet ds = DB.queryDataSet("PermItemHelper.names", DBRoute.permission,
                "select p.fid, l.fname from t_perm_permitem p left join t_perm_permitem_l l on l.fid = p.fid and l.flocaleid = ?",
                new Object[]{RequestContext.get().getLang().name()})) {
            for (Row r : ds) {
                map.put(r.getString("fid"), r.getString("fname"));
            }
        }
        return map;
    }
}
