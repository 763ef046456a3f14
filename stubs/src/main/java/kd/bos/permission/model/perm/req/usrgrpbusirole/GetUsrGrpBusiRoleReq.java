/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.req.usrgrpbusirole;

import java.util.Set;

/** Which group-role assignments to read: of these groups and these business roles; any where null. */
public class GetUsrGrpBusiRoleReq {
    private final int queryType;
    private final Set<String> usrGrpNumSet;
    private final Set<Long> usrGrpIdSet;
    private final Set<String> busiRoleNumSet;
    private final Set<String> busiRoleIdSet;
    private final Set<String> fromTypeSet;

    public GetUsrGrpBusiRoleReq(int queryType, Set<String> usrGrpNumSet, Set<Long> usrGrpIdSet, Set<String> busiRoleNumSet,
                                Set<String> busiRoleIdSet, Set<String> fromTypeSet) {
        this.queryType = queryType;
        this.usrGrpNumSet = usrGrpNumSet;
        this.usrGrpIdSet = usrGrpIdSet;
        this.busiRoleNumSet = busiRoleNumSet;
        this.busiRoleIdSet = busiRoleIdSet;
        this.fromTypeSet = fromTypeSet;
    }

    public int getQueryType() {
        return queryType;
    }

    public Set<Long> getUsrGrpIdSet() {
        return usrGrpIdSet;
    }

    public Set<String> getBusiRoleIdSet() {
        return busiRoleIdSet;
    }
}
