/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model;

import java.util.Set;

import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.model.perm.req.PermLogReq;

/** A sync of the users of these user groups by their rules. */
public class UgSyncUserParam {
    private final Set<Object> userGroupIds;
    private final GrpUsrFromTypeEnum fromType;
    private final PermLogReq permLogReq;

    public UgSyncUserParam(Set<Object> userGroupIds, GrpUsrFromTypeEnum fromType, PermLogReq permLogReq) {
        this.userGroupIds = userGroupIds;
        this.fromType = fromType;
        this.permLogReq = permLogReq;
    }

    public Set<Object> getUserGroupIds() {
        return userGroupIds;
    }

    public GrpUsrFromTypeEnum getFromType() {
        return fromType;
    }

    public PermLogReq getPermLogReq() {
        return permLogReq;
    }
}
