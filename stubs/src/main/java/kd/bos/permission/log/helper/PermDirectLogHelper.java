/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.log.model.LogBusiRole;
import kd.bos.permission.log.model.LogDimDis;
import kd.bos.permission.log.model.LogDimField;
import kd.bos.permission.log.model.LogDimFunc;

public class PermDirectLogHelper {
    /** The business roles a user holds (perm_userbizrole). */
    public static List<LogBusiRole> getBusiRoleList(Long userId, String lang) {
        List<LogBusiRole> roles = new ArrayList<>();
        for (DynamicObject row : DataStore.get().query("perm_userbizrole", new QFilter[]{new QFilter("user", "=", userId)})) {
            DynamicObject role = row.getDynamicObject("bizrole");
            if (role != null) {
                roles.add(new LogBusiRole(String.valueOf(role.getPkValue()), role.getString("number"), role.getString("name")));
            }
        }
        return roles;
    }

    /** The user's business roles as a text, before or after a change. */
    public static String userAssignBusiRoleSaveImage(Long userId, String lang, boolean after) {
        List<String> numbers = new ArrayList<>();
        getBusiRoleList(userId, lang).forEach(r -> numbers.add(r.getBizRoleNumber()));
        return JSON.toJSONString(numbers);
    }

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
