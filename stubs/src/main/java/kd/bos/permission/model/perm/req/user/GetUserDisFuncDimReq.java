/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.req.user;

import java.util.HashSet;
import java.util.Set;

/** Which of a user's disabled function permissions to read: the detail rows by key. */
public class GetUserDisFuncDimReq {
    private Set<String> mainIdSet = new HashSet<>();

    public Set<String> getMainIdSet() {
        return mainIdSet;
    }

    public void setMainIdSet(Set<String> mainIdSet) {
        this.mainIdSet = mainIdSet;
    }
}
