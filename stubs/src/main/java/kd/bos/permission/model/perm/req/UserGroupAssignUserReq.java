/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.req;

import java.util.Map;
import java.util.Set;

import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;

/** The users to add to (or take from) each user group, by group. */
public class UserGroupAssignUserReq {
    private final Map<Long, Set<Long>> map;
    private final AssignModEnum assignMode;
    private final GrpUsrFromTypeEnum fromType;
    private final String reason;

    public UserGroupAssignUserReq(Map<Long, Set<Long>> map, AssignModEnum assignMode, GrpUsrFromTypeEnum fromType, String reason) {
        this.map = map;
        this.assignMode = assignMode;
        this.fromType = fromType;
        this.reason = reason;
    }

    public Map<Long, Set<Long>> getMap() {
        return map;
    }

    public AssignModEnum getAssignMode() {
        return assignMode;
    }

    public GrpUsrFromTypeEnum getFromType() {
        return fromType;
    }
}
