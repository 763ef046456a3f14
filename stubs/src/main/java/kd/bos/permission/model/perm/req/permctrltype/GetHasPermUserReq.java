/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.req.permctrltype;

import java.util.Set;

/** Asks which of these users (by key or number) an administrator manages, for a control type. */
public class GetHasPermUserReq {
    private final String dimType;
    private final Long userId;
    private final Set<Long> userIdSet;
    private final Set<String> userNumSet;

    public GetHasPermUserReq(String dimType, Long userId, Set<Long> userIdSet, Set<String> userNumSet) {
        this.dimType = dimType;
        this.userId = userId;
        this.userIdSet = userIdSet;
        this.userNumSet = userNumSet;
    }

    public Long getUserId() {
        return userId;
    }
}
