/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.util.PermCommonUtil;

/** A user's direct permissions, from the permission tables. */
public class DirectAuthorizeHelper {
    /** How many direct function permission rows the user holds (t_perm_userpermdetail). */
    public static int queryDirectAssignPermSize(Long userId) {
        return DB.query(DBRoute.permission, "SELECT COUNT(*) FROM t_perm_userpermdetail WHERE fuserid = ?", new Object[]{userId},
                rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /**
     * The dimension objects the user holds direct permissions on, by business object and object id:
     * "id,include sub (1/0),0,function permission id,field permission id,data permission id", a
     * blank for each kind the user holds none of (t_perm_userperm, t_perm_userfieldperm,
     * t_perm_userdataperm).
     */
    public static Map<String, Map<String, String>> getUserDirectAssignPermDim(Long userId) {
        Map<String, Map<String, String[]>> infos = new LinkedHashMap<>();
        collect(infos, "SELECT fdimtype, forgid, fisincludesuborg, fid FROM t_perm_userperm WHERE fuserid = ?", userId, 3);
        collect(infos, "SELECT fdimtype, forgid, fisincludesuborg, ffieldpermid FROM t_perm_userfieldperm WHERE fuserid = ?", userId, 4);
        collect(infos, "SELECT fdimtype, forgid, fisincludesuborg, fdatapermid FROM t_perm_userdataperm WHERE fuserid = ?", userId, 5);
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        infos.forEach((entity, dims) -> {
            Map<String, String> byId = new LinkedHashMap<>();
            dims.forEach((dimId, info) -> byId.put(dimId, String.join(",", info)));
            result.put(entity, byId);
        });
        return result;
    }

    private static void collect(Map<String, Map<String, String[]>> infos, String sql, Long userId, int slot) {
        DB.query(DBRoute.permission, sql, new Object[]{userId}, rs -> {
            while (rs.next()) {
                String entity = PermCommonUtil.getSuitableDimType(rs.getString(1))[1];
                String dimId = String.valueOf(rs.getLong(2));
                String[] info = infos.computeIfAbsent(entity, k -> new LinkedHashMap<>())
                        .computeIfAbsent(dimId, k -> new String[]{dimId, "0", "0", " ", " ", " "});
                if ("1".equals(rs.getString(3))) {
                    info[1] = "1";
                }
                info[slot] = rs.getString(4);
            }
            return null;
        });
    }

    /** How many dimension objects of the entity the user holds direct function permissions on (t_perm_userperm). */
    public static Long getCountByUserId(Long userId, String dimEntNum) {
        return DB.query(DBRoute.permission, "SELECT fdimtype FROM t_perm_userperm WHERE fuserid = ?", new Object[]{userId}, rs -> {
            long count = 0;
            while (rs.next()) {
                if (dimEntNum != null && dimEntNum.equals(PermCommonUtil.getSuitableDimType(rs.getString(1))[1])) {
                    count++;
                }
            }
            return count;
        });
    }
}
