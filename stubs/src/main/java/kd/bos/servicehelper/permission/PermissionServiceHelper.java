/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.AdminPermCache;

/**
 * Permission checks of the stand-in's permission service, answered from the stored permissions:
 * a user holds a permission item on an app's entity directly (t_perm_userpermdetail) or through
 * a role (t_perm_userrole with t_perm_rolepermdetial). Item numbers are read from t_perm_permitem.
 */
public class PermissionServiceHelper {
    private static final String DIRECT = "select 1 from t_perm_userpermdetail where fuserid = ? and fbizappid = ? "
            + "and fentitytypeid = ? and fpermitemid = ?";
    private static final String BY_ROLE = "select 1 from t_perm_userrole ur join t_perm_rolepermdetial rpd "
            + "on rpd.froleid = ur.froleid where ur.fuserid = ? and rpd.fbizappid = ? and rpd.fentitytypeid = ? "
            + "and rpd.fpermitemid = ?";

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        Object[] params = new Object[]{userId, appId, entityNum, permItemId};
        return DB.query(DBRoute.permission, DIRECT, params, rs -> rs.next())
                || DB.query(DBRoute.permission, BY_ROLE, params, rs -> rs.next());
    }

    public static boolean hasNewPermission(long userId, String appId, String entityNum) {
        return checkPermission(userId, appId, entityNum, permItemId("new"));
    }

    public static boolean hasViewPermission(long userId, String appId, String entityNum) {
        return checkPermission(userId, appId, entityNum, permItemId("view"));
    }

    private static String permItemId(String number) {
        return DB.query(DBRoute.permission, "select fid from t_perm_permitem where fnumber = ?", new Object[]{number},
                rs -> rs.next() ? rs.getString(1) : "");
    }

    /**
     * The organisations an administrator is in charge of: all for a super user, else those of the
     * administrator groups the user belongs to.
     */
    public static HasPermOrgResult getAdminChargeOrg(Long userId, String viewType) {
        if (isSuperUser(userId)) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        List<Long> orgIds = DB.query(DBRoute.permission, "select distinct o.forgid from t_perm_useradmingroup u "
                + "join t_perm_admingrouporg o on o.fusergroupid = u.fadmingroupid where u.fuserid = ?",
                new Object[]{userId}, rs -> {
                    List<Long> ids = new ArrayList<>();
                    while (rs.next()) {
                        ids.add(rs.getLong(1));
                    }
                    return ids;
                });
        return new HasPermOrgResult(false, orgIds);
    }

    /** A super user: a stored user marked "superuser" (or "issuperuser"). */
    public static boolean isSuperUser(long userId) {
        DynamicObject user = DataStore.get().load("bos_user", userId);
        return user != null && (user.containsProperty("superuser") && user.getBoolean("superuser")
                || user.containsProperty("issuperuser") && user.getBoolean("issuperuser"));
    }

    /**
     * The user is an administrator: one with a stored administrator scope, bos_user's "isadminuser" set, or a member of an
     * administrator group (perm_admingroup_user).
     */
    public static boolean isAdminUser(long userId) {
        DynamicObject user = DataStore.get().load("bos_user", userId);
        return kd.bos.permission.service.AbstractPermissionServiceImpl.getAdminScope(userId) != null
                || user != null && user.containsProperty("isadminuser") && user.getBoolean("isadminuser")
                || kd.bos.servicehelper.QueryServiceHelper.exists("perm_admingroup_user",
                        new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("user", "=", userId)});
    }

    /** The user is an administrator of the level ("10" the top one) of perm_admingroup_user. */
    public static boolean isAdminUser(long userId, String level) {
        return kd.bos.servicehelper.QueryServiceHelper.exists("perm_admingroup_user", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("user", "=", userId), new kd.bos.orm.query.QFilter("admingroup.level", "=", level)});
    }

    /** The users an administrator is in charge of: all for a super user, else those of the organisations in charge. */
    public static UserScopeResult getAdminChargeUser(Long userId) {
        HasPermOrgResult orgs = getAdminChargeOrg(userId, "01");
        if (orgs.hasAllOrgPerm()) {
            return new UserScopeResult(true, new ArrayList<>());
        }
        List<Long> users = new ArrayList<>();
        for (DynamicObject user : DataStore.get().loadAll("bos_user")) {
            if (user.containsProperty("org") && orgs.getHasPermOrgs().contains(user.getLong("org_id"))) {
                users.add(user.getLong("id"));
            }
        }
        return new UserScopeResult(false, users);
    }

    /**
     * The users the administrator has in charge: those of a stored administrator scope where the
     * user has one, else those of the organisations of the user's groups (t_perm_admingrouporg, and
     * perm_admingroup_org), all for a super user or a top administrator.
     */
    public static kd.bos.permission.api.UserScopeResult getAdminChargeUser(Long userId, boolean mustQueryAll) {
        if (kd.bos.permission.service.AbstractPermissionServiceImpl.getAdminScope(userId) != null) {
            return new kd.bos.permission.service.PermissionServiceImpl().getAdminChargeUser(userId, mustQueryAll);
        }
        kd.bos.permission.api.UserScopeResult result = getAdminChargeUser(userId);
        if (result.isAllUser() || isAdminUser(userId, "10")) {
            result.setAllUser(true);
            return result;
        }
        for (kd.bos.dataentity.entity.DynamicObject u : kd.bos.servicehelper.QueryServiceHelper.query("bos_user", "id,org", null)) {
            if (u.getString("org") != null && !result.getUserIDs().contains(u.getLong("id"))
                    && kd.bos.servicehelper.QueryServiceHelper.exists("perm_admingroup_org", new kd.bos.orm.query.QFilter[]{
                    new kd.bos.orm.query.QFilter("org", "=", u.get("org")), new kd.bos.orm.query.QFilter("user", "=", userId)})) {
                result.getUserIDs().add(u.getLong("id"));
            }
        }
        return result;
    }

    public static void clearAllCache() {
        kd.bos.permission.cache.CacheMrg.clearAllCache();
    }

    /** The entities each app holds permissions on through the roles (t_perm_rolepermdetial), by app id. */
    public static java.util.Map<String, java.util.List<String>> getAppEntityByRoleSet(java.util.Set<String> roleIds) {
        java.util.Map<String, java.util.List<String>> map = new java.util.HashMap<>();
        if (roleIds == null || roleIds.isEmpty()) {
            return map;
        }
        kd.bos.db.SqlBuilder sb = new kd.bos.db.SqlBuilder().append("select distinct fbizappid, fentitytypeid from t_perm_rolepermdetial where 1 = 1");
        sb.appendIn(" and froleid", roleIds.toArray());
        return DB.query(DBRoute.permission, sb, rs -> {
            while (rs.next()) {
                map.computeIfAbsent(rs.getString(1), k -> new java.util.ArrayList<>()).add(rs.getString(2));
            }
            return map;
        });
    }

    /**
     * The apps an administrator administers: those the administrator is limited to (AdminPermCache:
     * perm_adminapp), else every app. None for a super user (no limit) or for a user who is no
     * administrator.
     */
    public static List<String> getAdminChargeApps(long userId) {
        List<String> apps = new ArrayList<>();
        if (isSuperUser(userId) || !isAdminUser(userId)) {
            return apps;
        }
        apps.addAll(AdminPermCache.getAdminChargeApps(userId, null));
        if (apps.isEmpty()) {
            apps.addAll(kd.bos.permission.cache.helper.AppHelper.getAllAppIdNumberMap().keySet());
        }
        return apps;
    }

    /** Whether the user holds the permission item on the app's entity. */
    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return checkPermission(userId, appId, entityNum, permItemId);
    }

    public static kd.bos.permission.api.UserScopeResult getAdminChargeUser(kd.bos.permission.model.perm.req.admin.GetAdminChargeUserReq req) {
        return getAdminChargeUser(req.getAdminUserId(), false);
    }

    /** The apps the administrator has in charge (perm_adminapp). */
    public static java.util.List<String> getAdminChargeApps(Long userId) {
        return kd.bos.permission.cache.AdminPermCache.getAdminChargeApps(userId, null);
    }
}
