/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

/** The users an administrator has in charge: all, or those listed. */
public class UserScopeResult {
    private boolean allUser;
    private List<Long> userIDs = new ArrayList<>();

    public boolean isAllUser() {
        return allUser;
    }

    public void setAllUser(boolean allUser) {
        this.allUser = allUser;
    }

    public List<Long> getUserIDs() {
        return userIDs;
    }

    public void setUserIDs(List<Long> userIDs) {
        this.userIDs = userIDs;
    }
}
