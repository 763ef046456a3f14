/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The users an administrator is in charge of: all of them, or those listed. */
public class UserScopeResult {
    private boolean allUser;
    private List<Long> userIDs;

    public UserScopeResult() {
        this(false, null);
    }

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

    public void setAllUser(boolean allUser) {
        this.allUser = allUser;
    }
}
