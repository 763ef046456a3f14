/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.usrgrpbusirole;

import java.util.Objects;

/** A business role assigned to a user group; two are the same assignment for the same group and role. */
public class UsrGrpBusiRole {
    private final Long id;
    private final Long usrGrpId;
    private final String usrGrpNumber;
    private final String busiRoleId;
    private final String busiRoleNumber;

    public UsrGrpBusiRole(Long id, Long usrGrpId, String usrGrpNumber, Long busiRoleId, String busiRoleNumber) {
        this(id, usrGrpId, usrGrpNumber, busiRoleId == null ? null : String.valueOf(busiRoleId), busiRoleNumber);
    }

    private UsrGrpBusiRole(Long id, Long usrGrpId, String usrGrpNumber, String busiRoleId, String busiRoleNumber) {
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

    public Long getUserGroupId() {
        return usrGrpId;
    }

    public String getUsrGrpNumber() {
        return usrGrpNumber;
    }

    public String getBusiRoleId() {
        return busiRoleId;
    }

    public String getBusiRoleNumber() {
        return busiRoleNumber;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UsrGrpBusiRole && Objects.equals(usrGrpId, ((UsrGrpBusiRole) o).usrGrpId)
                && Objects.equals(busiRoleId, ((UsrGrpBusiRole) o).busiRoleId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(usrGrpId, busiRoleId);
    }
}
