/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.cache.model.PermUserRole;

/** Users' roles on dimension members, read from t_perm_userrole. */
public class OrgUserHelper {
    private static final String COLUMNS = "select froleid, fuserid, fdimtype, forgid, fisincludesuborg, fstarttime, fendtime "
            + "from t_perm_userrole where 1 = 1";

    /** How many of the role's rows of the dimension type there are. */
    public static Long getCountByRoleId(String roleId, String dimType) {
        return DB.query(DBRoute.permission, "select count(*) from t_perm_userrole where froleid = ? and fdimtype = ?",
                new Object[]{roleId, dimType}, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /** How many of the user's rows of the dimension type there are. */
    public static Long getCountByUserId(Long userId, String dimType) {
        return DB.query(DBRoute.permission, "select count(*) from t_perm_userrole where fuserid = ? and fdimtype = ?",
                new Object[]{userId, dimType}, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /** The role's rows on the dimension members, by member. */
    public static Map<Long, List<PermUserRole>> getOrgUserMapByRoleAndDim(String roleId, List<Long> dimIds, String dimType) {
        Map<Long, List<PermUserRole>> map = new LinkedHashMap<>();
        for (PermUserRole r : getByRoleAndDim(roleId, null, null, dimIds, dimType)) {
            map.computeIfAbsent(r.getForgid(), k -> new ArrayList<>()).add(r);
        }
        return map;
    }

    /** The user's rows on the dimension members. */
    public static List<PermUserRole> getByUserAndDim(Long userId, List<Long> dimIds, String dimType) {
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        return getByDimAndOther(null, null, userIds, dimIds, dimType);
    }

    /** The role's rows, narrowed by the organisations, users, dimension members and type where given. */
    public static List<PermUserRole> getByRoleAndDim(String roleId, List<Long> orgIds, List<Long> userIds, List<Long> dimIds,
            String dimType) {
        List<String> roleIds = new ArrayList<>();
        roleIds.add(roleId);
        return getByDimAndOther(roleIds, orgIds, userIds, dimIds, dimType);
    }

    /** The rows of the roles, organisations, users and dimension members given (null: any), of the type where given. */
    public static List<PermUserRole> getByDimAndOther(Collection<String> roleIds, Collection<Long> orgIds,
            Collection<Long> userIds, Collection<Long> dimIds, String dimType) {
        SqlBuilder sb = new SqlBuilder().append(COLUMNS);
        in(sb, "froleid", roleIds);
        in(sb, "forgid", orgIds);
        in(sb, "fuserid", userIds);
        in(sb, "forgid", dimIds);
        if (dimType != null) {
            sb.append(" and fdimtype = ?", dimType);
        }
        return DB.query(DBRoute.permission, sb, OrgUserHelper::rows);
    }

    /** The rows of the roles, users, members and types given (null or empty: any). */
    public static List<PermUserRole> getPURList(Set<String> roleIds, Set<Long> orgIds, Set<Long> userIds, Set<Long> dimIds,
            Set<String> dimTypes, boolean withDisabled) {
        SqlBuilder sb = new SqlBuilder().append(COLUMNS);
        in(sb, "froleid", roleIds);
        in(sb, "fuserid", userIds);
        in(sb, "forgid", dimIds);
        in(sb, "forgid", orgIds);
        in(sb, "fdimtype", dimTypes);
        return DB.query(DBRoute.permission, sb, OrgUserHelper::rows);
    }

    /**
     * The stored pairs among those given, each "dimType$dimId$roleId" where byRole is set, else
     * "dimType$dimId$userId".
     */
    public static Set<String> getDimUserStrSet(Set<String> roleIds, Set<String> dimTypes, Set<Long> dimIds, Set<Long> userIds,
            boolean byRole) {
        Set<String> set = new HashSet<>();
        for (PermUserRole r : getPURList(roleIds, null, userIds, dimIds, dimTypes, true)) {
            set.add(r.getFdimtype() + "$" + r.getForgid() + "$" + (byRole ? r.getFroleid() : r.getFuserid()));
        }
        return set;
    }

    private static void in(SqlBuilder sb, String column, Collection<?> values) {
        if (values != null && !values.isEmpty()) {
            sb.appendIn(" and " + column, values.toArray());
        }
    }

    private static List<PermUserRole> rows(ResultSet rs) throws SQLException {
        List<PermUserRole> list = new ArrayList<>();
        while (rs.next()) {
            PermUserRole r = new PermUserRole();
            r.setFroleid(rs.getString("froleid"));
            r.setFuserid(rs.getLong("fuserid"));
            r.setFdimtype(rs.getString("fdimtype"));
            r.setForgid(rs.getLong("forgid"));
            r.setFisincludesuborg(rs.getString("fisincludesuborg"));
            Timestamp start = rs.getTimestamp("fstarttime");
            r.setFstarttime(start == null ? null : new java.util.Date(start.getTime()));
            Timestamp end = rs.getTimestamp("fendtime");
            r.setFendtime(end == null ? null : new java.util.Date(end.getTime()));
            list.add(r);
        }
        return list;
    }
}
