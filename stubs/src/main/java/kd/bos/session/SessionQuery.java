/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.session;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;

/** The sessions of an account: the stand-in runs one, the current user's. */
public class SessionQuery {
    public static List<SessionInfo> getUserSessions(String accountId) {
        List<SessionInfo> sessions = new ArrayList<>();
        if (accountId != null && accountId.equals(RequestContext.get().getAccountId())) {
            sessions.add(new SessionInfo(RequestContext.get().getUserId()));
        }
        return sessions;
    }
}
