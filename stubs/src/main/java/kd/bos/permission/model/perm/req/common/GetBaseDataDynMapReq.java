/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.req.common;

import java.util.Set;

/** Which base data to load: the users of these ids. */
public class GetBaseDataDynMapReq {
    private Set<Long> userIdSet;

    public Set<Long> getUserIdSet() {
        return userIdSet;
    }

    public void setUserIdSet(Set<Long> userIdSet) {
        this.userIdSet = userIdSet;
    }
}
