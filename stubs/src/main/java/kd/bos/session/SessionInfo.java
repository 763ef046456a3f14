/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.session;

public class SessionInfo {
    private final String userId;

    public SessionInfo(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
