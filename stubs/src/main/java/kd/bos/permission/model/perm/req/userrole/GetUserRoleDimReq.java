/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.req.userrole;

import java.util.Set;

/** Asks for the dimension types of the assignment rows of these keys. */
public class GetUserRoleDimReq {
    private Set<String> mainIdSet;

    public Set<String> getMainIdSet() {
        return mainIdSet;
    }

    public void setMainIdSet(Set<String> mainIdSet) {
        this.mainIdSet = mainIdSet;
    }
}
