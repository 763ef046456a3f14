/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.req.usrgrpbusirole;

import java.util.Set;

/**
 * Asks for stored user-group business roles; a null set does not restrict. Key type 1 keys the
 * answer by "group number|role number", any other by "group id|role id".
 */
public class GetUsrGrpBusiRoleReq {
    private final int keyType;
    private final Set<Long> usrGrpIdSet;
    private final Set<Long> busiRoleIdSet;
    private final Set<String> usrGrpNumSet;
    private final Set<String> usrGrpNameSet;
    private final Set<String> busiRoleNumSet;

    public GetUsrGrpBusiRoleReq(int keyType, Set<Long> usrGrpIdSet, Set<Long> busiRoleIdSet, Set<String> usrGrpNumSet,
                                Set<String> usrGrpNameSet, Set<String> busiRoleNumSet) {
        this.keyType = keyType;
        this.usrGrpIdSet = usrGrpIdSet;
        this.busiRoleIdSet = busiRoleIdSet;
        this.usrGrpNumSet = usrGrpNumSet;
        this.usrGrpNameSet = usrGrpNameSet;
        this.busiRoleNumSet = busiRoleNumSet;
    }

    public int getKeyType() {
        return keyType;
    }

    public Set<Long> getUsrGrpIdSet() {
        return usrGrpIdSet;
    }

    public Set<Long> getBusiRoleIdSet() {
        return busiRoleIdSet;
    }

    public Set<String> getUsrGrpNumSet() {
        return usrGrpNumSet;
    }

    public Set<String> getUsrGrpNameSet() {
        return usrGrpNameSet;
    }

    public Set<String> getBusiRoleNumSet() {
        return busiRoleNumSet;
    }
}
