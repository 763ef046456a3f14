/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.usrgrprole;

/** A common role assigned to a user group in a dimension object. */
public class UsrGrpRoleDim {
    private final Long id;
    private final Long usrGrpId;
    private final String roleId;
    private final String dimType;
    private final Long dimId;

    public UsrGrpRoleDim(Long id, Long usrGrpId, String roleId, String dimType, Long dimId) {
        this.id = id;
        this.usrGrpId = usrGrpId;
        this.roleId = roleId;
        this.dimType = dimType;
        this.dimId = dimId;
    }

    /** The key of the assignment: "group|role|type|object". */
    public String getKey() {
        return usrGrpId + "|" + roleId + "|" + dimType + "|" + dimId;
    }
}
