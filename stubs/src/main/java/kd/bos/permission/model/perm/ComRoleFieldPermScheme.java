/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm;

import java.util.Objects;

/** A field permission scheme a common role uses. */
public class ComRoleFieldPermScheme {
    private String roleId;
    private Long id;
    private String appId;
    private String entityNumber;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ComRoleFieldPermScheme)) {
            return false;
        }
        ComRoleFieldPermScheme o = (ComRoleFieldPermScheme) obj;
        return Objects.equals(roleId, o.roleId) && Objects.equals(id, o.id) && Objects.equals(appId, o.appId) && Objects.equals(entityNumber, o.entityNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(roleId, id, appId, entityNumber);
    }
}
