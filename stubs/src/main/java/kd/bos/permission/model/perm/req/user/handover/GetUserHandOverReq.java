/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.req.user.handover;

import java.util.Set;

/** Which hand-over records to read: those of these bill ids. */
public class GetUserHandOverReq {
    private Set<String> mainIdSet;

    public Set<String> getMainIdSet() {
        return mainIdSet;
    }

    public void setMainIdSet(Set<String> mainIdSet) {
        this.mainIdSet = mainIdSet;
    }
}
