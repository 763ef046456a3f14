/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.log.model.LogDimDis;
import kd.bos.permission.log.model.LogDimField;
import kd.bos.permission.log.model.LogDimFunc;

/** A user's direct permissions as the permission log compares them, read from the permission tables. */
public class PermDirectLogHelper {
    private static boolean wanted(Set<String> dimIds, long dimId) {
        return dimIds == null || dimIds.isEmpty() || dimIds.contains(String.valueOf(dimId));
    }

    /** The user's direct function permissions (t_perm_userpermdetail), of the dimension objects given or all. */
    public static List<LogDimFunc> getFuncPermListMulti(Long userId, Set<String> dimIds, Map<String, String[]> dimTypeInfos) {
        return DB.query(DBRoute.permission, "SELECT fdimtype, fdimid, fbizappid, fentitytypeid, fpermitemid FROM t_perm_userpermdetail "
                + "WHERE fuserid = ?", new Object[]{userId}, rs -> {
                    List<LogDimFunc> list = new ArrayList<>();
                    while (rs.next()) {
                        if (wanted(dimIds, rs.getLong(2))) {
                            list.add(new LogDimFunc(userId, rs.getString(1), rs.getLong(2), rs.getString(3), rs.getString(4), rs.getString(5)));
                        }
                    }
                    return list;
                });
    }

    /** The user's direct field permissions (t_perm_userfieldperm with t_perm_fieldpermdetail). */
    public static List<LogDimField> getFieldPermListMulti(Long userId, Set<String> dimIds, Map<String, String[]> dimTypeInfos) {
        return DB.query(DBRoute.permission, "SELECT a.fdimtype, a.forgid, b.fbizappid, b.fentitytypeid, b.ffieldname, b.fcontrolmode "
                + "FROM t_perm_userfieldperm a JOIN t_perm_fieldpermdetail b ON a.ffieldpermid = b.fid WHERE a.fuserid = ?",
                new Object[]{userId}, rs -> {
                    List<LogDimField> list = new ArrayList<>();
                    while (rs.next()) {
                        if (wanted(dimIds, rs.getLong(2))) {
                            list.add(new LogDimField(userId, rs.getString(1), rs.getLong(2), rs.getString(3), rs.getString(4),
                                    rs.getString(5), rs.getString(6)));
                        }
                    }
                    return list;
                });
    }

    /** The user's disabled function permissions (t_perm_disfunperm). */
    public static List<LogDimDis> getDimDisListMulti(Long userId, Set<String> dimIds, Map<String, String[]> dimTypeInfos,
            Map<String, String> dimInfoMap, String lang) {
        return DB.query(DBRoute.permission, "SELECT fdimtype, forgid, fbizappid, fentitytypeid, fpermitemid FROM t_perm_disfunperm "
                + "WHERE fuserid = ?", new Object[]{userId}, rs -> {
                    List<LogDimDis> list = new ArrayList<>();
                    while (rs.next()) {
                        if (wanted(dimIds, rs.getLong(2))) {
                            list.add(new LogDimDis(userId, rs.getString(1), rs.getLong(2), rs.getString(3), rs.getString(4), rs.getString(5)));
                        }
                    }
                    return list;
                });
    }
}
