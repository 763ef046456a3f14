/*
 * Stand-in for the permission service, which cannot be had here: what an administrator manages
 * comes from the stand-in's stored administrator scopes (bos_perm_adminscope: the administrator,
 * whether all users, the users, and the dimension objects by control type).
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;

public abstract class AbstractPermissionServiceImpl {
    /** The stored scope of an administrator, or null for a user who administers nothing. */
    public static DynamicObject getAdminScope(long userId) {
        List<DynamicObject> scopes = DataStore.get().query("bos_perm_adminscope",
                new QFilter[]{new QFilter("user", "=", userId)});
        return scopes.isEmpty() ? null : scopes.get(0);
    }

    /** The users the administrator manages; a user who administers nothing manages no one. */
    public UserScopeResult getAdminChargeUser(long userId, boolean mustQueryAll) {
        DynamicObject scope = getAdminScope(userId);
        List<Long> users = new ArrayList<>();
        if (scope == null) {
            return new UserScopeResult(false, users);
        }
        for (DynamicObject row : scope.getDynamicObjectCollection("users")) {
            Object raw = row.getRaw("fbasedataid");
            users.add(Long.valueOf(String.valueOf(raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw)));
        }
        return new UserScopeResult(scope.getBoolean("alluser"), users);
    }
}
