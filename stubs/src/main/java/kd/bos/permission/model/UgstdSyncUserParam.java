/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model;

import java.util.Set;

import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.model.perm.req.PermLogReq;

/** A sync of the users of every user group of these standards by their rules. */
public class UgstdSyncUserParam {
    private final Set<Long> ugstdIds;
    private final GrpUsrFromTypeEnum fromType;
    private final PermLogReq permLogReq;

    public UgstdSyncUserParam(Set<Long> ugstdIds, GrpUsrFromTypeEnum fromType, PermLogReq permLogReq) {
        this.ugstdIds = ugstdIds;
        this.fromType = fromType;
        this.permLogReq = permLogReq;
    }

    public Set<Long> getUgstdIds() {
        return ugstdIds;
    }

    public GrpUsrFromTypeEnum getFromType() {
        return fromType;
    }

    public PermLogReq getPermLogReq() {
        return permLogReq;
    }
}
