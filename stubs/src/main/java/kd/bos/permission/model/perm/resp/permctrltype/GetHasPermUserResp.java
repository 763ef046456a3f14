/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.resp.permctrltype;

import java.util.HashSet;
import java.util.Set;

/** The users an administrator manages: all of them, or those listed (keys and numbers). */
public class GetHasPermUserResp {
    private boolean allUser;
    private final Set<Long> userIdSet = new HashSet<>();
    private final Set<String> userNumSet = new HashSet<>();

    public boolean isAllUser() {
        return allUser;
    }

    public void setAllUser(boolean allUser) {
        this.allUser = allUser;
    }

    public Set<Long> getUserIdSet() {
        return userIdSet;
    }

    public Set<String> getUserNumSet() {
        return userNumSet;
    }
}
