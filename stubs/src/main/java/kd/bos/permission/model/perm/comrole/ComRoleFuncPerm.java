/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.comrole;
import java.util.Objects;

/** A function permission of a common role: the cloud, app, business object and permission item. */
public class ComRoleFuncPerm extends kd.bos.permission.model.perm.PermItem {
    private int lineNum;
    private String roleNumber;
    private String entryId;
    private String cloudNumber;
    private String appNumber;
    private String entityNumber;
    private String permItemId;
    private String permItemNumber;

    public int getLineNum() {
        return lineNum;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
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

    public String getPermItemNumber() {
        return permItemNumber;
    }

    public void setPermItemNumber(String permItemNumber) {
        this.permItemNumber = permItemNumber;
    }
    private String roleId;
    private String appId;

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
