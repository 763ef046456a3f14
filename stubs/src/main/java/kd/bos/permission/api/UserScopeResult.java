/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The users an administrator manages: all of them, or those listed. */
public class UserScopeResult {
    private boolean allUser;
    private List<Long> userIDs = new ArrayList<>();

    public UserScopeResult() {
    }

    public UserScopeResult(boolean allUser, List<Long> userIDs) {
        this.allUser = allUser;
        this.userIDs = userIDs == null ? new ArrayList<>() : userIDs;
    }

    public boolean isAllUser() {
        return allUser;
    }

    public void setAllUser(boolean allUser) {
        this.allUser = allUser;
    }

    public List<Long> getUserIDs() {
        return userIDs;
    }

    public void setUserIDs(Collection<Long> userIDs) {
        this.userIDs = new ArrayList<>(userIDs);
    }
}
