/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.usrgrpbusirole;

/** A business role assigned to a user group. */
public class UsrGrpBusiRole {
    private final Long id;
    private final Long usrGrpId;
    private final String usrGrpNumber;
    private final Long busiRoleId;
    private final String busiRoleNumber;

    public UsrGrpBusiRole(Long id, Long usrGrpId, String usrGrpNumber, Long busiRoleId, String busiRoleNumber) {
        this.id = id;
        this.usrGrpId = usrGrpId;
        this.usrGrpNumber = usrGrpNumber;
        this.busiRoleId = busiRoleId;
        this.busiRoleNumber = busiRoleNumber;
    }

    public Long getId() {
        return id;
    }

    public Long getUsrGrpId() {
        return usrGrpId;
    }

    public String getUsrGrpNumber() {
        return usrGrpNumber;
    }

    public Long getBusiRoleId() {
        return busiRoleId;
    }

    public String getBusiRoleNumber() {
        return busiRoleNumber;
    }
}
