/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.req.permctrltype;

import java.util.Set;

/** Asks which of these objects of a control type a user manages. */
public class GetHasPermPermCtrlObjReq {
    private final String dimType;
    private final Long userId;
    private final Set<Long> dimIdSet;
    private final Set<String> dimNumSet;

    public GetHasPermPermCtrlObjReq(String dimType, Long userId, Set<Long> dimIdSet, Set<String> dimNumSet) {
        this.dimType = dimType;
        this.userId = userId;
        this.dimIdSet = dimIdSet;
        this.dimNumSet = dimNumSet;
    }

    public String getDimType() {
        return dimType;
    }

    public Long getUserId() {
        return userId;
    }

    public Set<Long> getDimIdSet() {
        return dimIdSet;
    }
}
