/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.model.log;

/** A user group: its key, number and name. */
public class UsrGrpUser {
    private final Long usrGrpId;
    private final String usrGrpNumber;
    private final String usrGrpName;

    public UsrGrpUser(Long usrGrpId, String usrGrpNumber, String usrGrpName) {
        this.usrGrpId = usrGrpId;
        this.usrGrpNumber = usrGrpNumber;
        this.usrGrpName = usrGrpName;
    }

    public Long getUsrGrpId() {
        return usrGrpId;
    }

    public String getUsrGrpNumber() {
        return usrGrpNumber;
    }

    public String getUsrGrpName() {
        return usrGrpName;
    }
}
