/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.api;

import java.util.HashSet;
import java.util.Set;

/** The users an administrator has in charge: all, or those listed. */
public class UserScopeResult {
    private boolean allUser;
    private Set<Long> userIDs = new HashSet<>();

    public boolean isAllUser() {
        return allUser;
    }

    public void setAllUser(boolean allUser) {
        this.allUser = allUser;
    }

    public Set<Long> getUserIDs() {
        return userIDs;
    }

    public void setUserIDs(Set<Long> userIDs) {
        this.userIDs = userIDs;
    }
}
