/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.usrgrpbusirole;

import java.util.Objects;

/** A business role assigned to a user group. */
public class UsrGrpBusiRole {
    private final Long userGroupId;
    private final String busiRoleId;

    public UsrGrpBusiRole(Long userGroupId, String busiRoleId) {
        this.userGroupId = userGroupId;
        this.busiRoleId = busiRoleId;
    }

    public Long getUserGroupId() {
        return userGroupId;
    }

    public String getBusiRoleId() {
        return busiRoleId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UsrGrpBusiRole && Objects.equals(userGroupId, ((UsrGrpBusiRole) o).userGroupId)
                && Objects.equals(busiRoleId, ((UsrGrpBusiRole) o).busiRoleId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userGroupId, busiRoleId);
    }
}
