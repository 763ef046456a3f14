/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.model.log;

/** A user's membership of a user group. */
public class UsrGrpUser {
    private final Long usrGrpId;
    private final Long userId;

    public UsrGrpUser(Long usrGrpId, Long userId) {
        this.usrGrpId = usrGrpId;
        this.userId = userId;
    }

    public Long getUsrGrpId() {
        return usrGrpId;
    }

    public Long getUserId() {
        return userId;
    }
}
