/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.session;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;

/** The sessions open on an account: the stand-in runs without sessions. */
public class SessionQuery {
    public static List<SessionInfo> getUserSessions(String accountId) {
        List<SessionInfo> sessions = new ArrayList<>();
        if (accountId != null && accountId.equals(RequestContext.get().getAccountId())) {
            sessions.add(new SessionInfo(RequestContext.get().getUserId()));
        }
        return sessions;
    }
}
