/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

/** The users an administrator is in charge of: all of them, or those listed. */
public class UserScopeResult {
    private final boolean allUser;
    private final List<Long> userIDs;

    public UserScopeResult(boolean allUser, List<Long> userIDs) {
        this.allUser = allUser;
        this.userIDs = userIDs == null ? new ArrayList<>() : userIDs;
    }

    public boolean isAllUser() {
        return allUser;
    }

    public List<Long> getUserIDs() {
        return userIDs;
    }
}
