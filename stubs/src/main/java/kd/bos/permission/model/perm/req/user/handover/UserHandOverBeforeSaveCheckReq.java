/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.req.user.handover;

/** A hand-over to check before it is saved: the users handing over and the one taking over. */
public class UserHandOverBeforeSaveCheckReq {
    private String[] fromUser;
    private String toUser;
    private Boolean fromUerLimit;

    public String[] getFromUser() {
        return fromUser;
    }

    public void setFromUser(String[] fromUser) {
        this.fromUser = fromUser;
    }

    public String getToUser() {
        return toUser;
    }

    public void setToUser(String toUser) {
        this.toUser = toUser;
    }

    public Boolean getFromUerLimit() {
        return fromUerLimit;
    }

    public void setFromUerLimit(Boolean fromUerLimit) {
        this.fromUerLimit = fromUerLimit;
    }
}
