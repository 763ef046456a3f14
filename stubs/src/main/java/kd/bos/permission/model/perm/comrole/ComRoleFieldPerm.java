/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.comrole;

import java.util.Objects;

/** A field permission of a common role. */
public class ComRoleFieldPerm {
    private String roleId;
    private String fieldPermEntryId;
    private String appId;
    private String entityNumber;
    private String fieldName;
    private String controlMode;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getFieldPermEntryId() {
        return fieldPermEntryId;
    }

    public void setFieldPermEntryId(String fieldPermEntryId) {
        this.fieldPermEntryId = fieldPermEntryId;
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

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getControlMode() {
        return controlMode;
    }

    public void setControlMode(String controlMode) {
        this.controlMode = controlMode;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ComRoleFieldPerm)) {
            return false;
        }
        ComRoleFieldPerm o = (ComRoleFieldPerm) obj;
        return Objects.equals(roleId, o.roleId) && Objects.equals(appId, o.appId) && Objects.equals(entityNumber, o.entityNumber) && Objects.equals(fieldName, o.fieldName) && Objects.equals(controlMode, o.controlMode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(roleId, appId, entityNumber, fieldName, controlMode);
    }
}
