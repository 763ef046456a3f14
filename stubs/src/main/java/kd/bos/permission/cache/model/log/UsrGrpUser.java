/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.model.log;

/** A user's membership of a user group, or a user group with its number and name. */
public class UsrGrpUser {
    private final Long usrGrpId;
    private final Long userId;
    private final String usrGrpNumber;
    private final String usrGrpName;

    public UsrGrpUser(Long usrGrpId, Long userId) {
        this(usrGrpId, userId, null, null);
    }

    public UsrGrpUser(Long usrGrpId, String usrGrpNumber, String usrGrpName) {
        this(usrGrpId, null, usrGrpNumber, usrGrpName);
    }

    private UsrGrpUser(Long usrGrpId, Long userId, String usrGrpNumber, String usrGrpName) {
        this.usrGrpId = usrGrpId;
        this.userId = userId;
        this.usrGrpNumber = usrGrpNumber;
        this.usrGrpName = usrGrpName;
    }

    public Long getUsrGrpId() {
        return usrGrpId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getUsrGrpNumber() {
        return usrGrpNumber;
    }
}
