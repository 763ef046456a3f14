/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.session;

public class SessionInfo {
    private final String sessionId;
    private final String userId;

    public SessionInfo(String sessionId, String userId) {
        this.sessionId = sessionId;
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public SessionInfo(String userId) {
        this(null, userId);
    }
}
