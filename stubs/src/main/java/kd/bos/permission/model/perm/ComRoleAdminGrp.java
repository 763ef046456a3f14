/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm;

/** An administrator group a common role is assigned to, and whether the group may change the role. */
public class ComRoleAdminGrp {
    private int lineNum;
    private String roleNumber;
    private String entryId;
    private String adminGroupNumber;
    private Boolean modifiable;

    public int getLineNum() {
        return lineNum;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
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

    public String getAdminGroupNumber() {
        return adminGroupNumber;
    }

    public void setAdminGroupNumber(String adminGroupNumber) {
        this.adminGroupNumber = adminGroupNumber;
    }

    public void setModifiable(Boolean modifiable) {
        this.modifiable = modifiable;
    }

    private String adminGroupId;

    public String getAdminGroupId() {
        return adminGroupId;
    }

    public void setAdminGroupId(String adminGroupId) {
        this.adminGroupId = adminGroupId;
    }

    public boolean isModifiable() {
        return Boolean.TRUE.equals(modifiable);
    }
}
