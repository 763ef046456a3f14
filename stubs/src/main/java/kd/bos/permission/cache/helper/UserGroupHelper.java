/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.log.UsrGrpUser;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.cache.model.UgRoleDim;
import kd.bos.permission.service.UserGroupService;

/** Memberships of user groups, from the stored members (bos_usergroupstaff). */
public class UserGroupHelper {
    /** The memberships of these groups and these users; either may be null for any. */
    public static Set<UsrGrpUser> getUsrGrpUserList(Collection<Long> usrGrpIds, Collection<Long> userIds) {
        Set<UsrGrpUser> result = new LinkedHashSet<>();
        for (DynamicObject staff : DataStore.get().loadAll("bos_usergroupstaff")) {
            long group = staff.getLong("usergroup_id");
            long user = staff.getLong("user_id");
            if ((usrGrpIds == null || usrGrpIds.contains(group)) && (userIds == null || userIds.contains(user))) {
                result.add(new UsrGrpUser(group, user));
            }
        }
        return result;
    }

    /** The users of these groups. */
    public static java.util.List<Long> getUserIdsByGroupIds(Set<Long> groupIds) {
        Set<Long> users = new LinkedHashSet<>();
        getUsrGrpUserList(groupIds, null).forEach(m -> users.add(m.getUserId()));
        return new java.util.ArrayList<>(users);
    }
    /** The stored user groups (bos_usrgrp) of the keys, by key. */
    public static Map<Long, UsrGrpUser> getUsrGrpInfoMapByIds(Set<Long> ids) {
        Map<Long, UsrGrpUser> map = new LinkedHashMap<>();
        QFilter filter = new QFilter("id", "in", new ArrayList<>(ids));
        for (DynamicObject g : DataStore.get().query("bos_usrgrp", new QFilter[]{filter})) {
            map.put(g.getLong("id"), new UsrGrpUser(g.getLong("id"), g.getString("number"), g.getString("name")));
        }
        return map;
    }

    /** The stored user groups whose id, number or name (the field given) is one of the values, by that value. */
    public static Map<String, Set<kd.bos.permission.model.perm.usrgrp.UsrGrp>> getUsrGrpMap(Set<String> values, String field) {
        Map<String, Set<kd.bos.permission.model.perm.usrgrp.UsrGrp>> map = new LinkedHashMap<>();
        QFilter filter = new QFilter(field, "in", new ArrayList<>(values));
        for (DynamicObject g : DataStore.get().query("bos_usrgrp", new QFilter[]{filter})) {
            map.computeIfAbsent(g.getString(field), k -> new java.util.LinkedHashSet<>())
                    .add(new kd.bos.permission.model.perm.usrgrp.UsrGrp(g.getLong("id"), g.getString("number"), g.getString("name")));
        }
        return map;
    }

    /** How many rows the role has. */
    public static Long getCountByRoleId(String roleId) {
        return DB.query(DBRoute.permission, "select count(*) from t_perm_usrgrprole where froleid = ?", new Object[]{roleId},
                rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /** The users of the groups. */
    public static Set<Long> getUserListBySet(Set<Long> usrGrpIds) {
        return UserGroupService.getUsersIdByUsrGrpIds(new ArrayList<>(usrGrpIds));
    }

    /** The rows of the roles, groups, members given (null: any), of the dimension type where given. */
    public static List<UgRoleDim> getUsrGrpRoleList(Set<String> roleIds, Set<Long> usrGrpIds, Set<Long> orgIds, Set<Long> dimIds,
            String dimType) {
        SqlBuilder sb = select();
        in(sb, "froleid", roleIds);
        in(sb, "fusrgrpid", usrGrpIds);
        in(sb, "fdimid", orgIds);
        in(sb, "fdimid", dimIds);
        if (dimType != null) {
            sb.append(" and fdimtype = ?", dimType);
        }
        return DB.query(DBRoute.permission, sb, UserGroupHelper::rows);
    }

    /** The rows of the roles, groups, members and types given (null or empty: any). */
    public static List<UgRoleDim> getPURList(Set<String> roleIds, Set<Long> orgIds, Set<Long> usrGrpIds, Set<Long> dimIds,
            Set<String> dimTypes, boolean withDisabled) {
        SqlBuilder sb = select();
        in(sb, "froleid", roleIds);
        in(sb, "fdimid", orgIds);
        in(sb, "fusrgrpid", usrGrpIds);
        in(sb, "fdimid", dimIds);
        in(sb, "fdimtype", dimTypes);
        return DB.query(DBRoute.permission, sb, UserGroupHelper::rows);
    }

    private static SqlBuilder select() {
        return new SqlBuilder().append("select froleid, fusrgrpid, fdimtype, fdimid, fincludesub, fstarttime, fendtime "
                + "from t_perm_usrgrprole where 1 = 1");
    }

    static void in(SqlBuilder sb, String column, Collection<?> values) {
        if (values != null && !values.isEmpty()) {
            sb.appendIn(" and " + column, values.toArray());
        }
    }

    private static List<UgRoleDim> rows(ResultSet rs) throws SQLException {
        List<UgRoleDim> list = new ArrayList<>();
        while (rs.next()) {
            UgRoleDim r = new UgRoleDim();
            r.setRoleId(rs.getString("froleid"));
            r.setUsrGrpId(rs.getLong("fusrgrpid"));
            r.setDimType(rs.getString("fdimtype"));
            r.setDimId(rs.getLong("fdimid"));
            r.setIncludeSub("1".equals(rs.getString("fincludesub")));
            Timestamp start = rs.getTimestamp("fstarttime");
            r.setStartTime(start == null ? null : new java.util.Date(start.getTime()));
            Timestamp end = rs.getTimestamp("fendtime");
            r.setEndTime(end == null ? null : new java.util.Date(end.getTime()));
            list.add(r);
        }
        return list;
    }
}
