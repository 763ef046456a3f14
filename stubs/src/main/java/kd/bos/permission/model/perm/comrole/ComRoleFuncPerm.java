/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.comrole;

import java.util.Objects;

/** A function permission of a common role. */
public class ComRoleFuncPerm {
    private String roleId;
    private String appId;
    private String entityNumber;
    private String permItemId;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ComRoleFuncPerm)) {
            return false;
        }
        ComRoleFuncPerm o = (ComRoleFuncPerm) obj;
        return Objects.equals(roleId, o.roleId) && Objects.equals(appId, o.appId) && Objects.equals(entityNumber, o.entityNumber) && Objects.equals(permItemId, o.permItemId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(roleId, appId, entityNumber, permItemId);
    }
}
