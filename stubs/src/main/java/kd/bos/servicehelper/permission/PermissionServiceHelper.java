/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.AdminPermCache;

import java.util.ArrayList;
import java.util.List;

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

    /** A super user: bos_user's "issuperuser" set. */
    public static boolean isSuperUser(long userId) {
        DynamicObject user = DataStore.get().load("bos_user", userId);
        return user != null && user.getBoolean("issuperuser");
    }

    /** An administrator: bos_user's "isadminuser" set. */
    public static boolean isAdminUser(long userId) {
        DynamicObject user = DataStore.get().load("bos_user", userId);
        return user != null && user.getBoolean("isadminuser");
    }

    /** The users an administrator is in charge of: all for a super user, else the users of the store. */
    public static UserScopeResult getAdminChargeUser(Long userId, boolean mustQueryAll) {
        UserScopeResult result = new UserScopeResult();
        result.setAllUser(isSuperUser(userId));
        if (mustQueryAll || !result.isAllUser()) {
            for (DynamicObject user : DataStore.get().loadAll("bos_user")) {
                result.getUserIDs().add(user.getLong("id"));
            }
        }
        return result;
    }

    /** The apps a user administers: every app of the store for an administrator or a super user, none for others. */
    public static List<String> getAdminChargeApps(long userId) {
        return isAdminUser(userId) || isSuperUser(userId) ? AdminPermCache.getAdminChargeApps(userId, null) : new ArrayList<>();
    }
}
