/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.req.usrgrpbusirole;

import java.util.Set;

/**
 * Which user-group business roles to read (a null set does not narrow), and how to key them:
 * 1 by group and role numbers, else by group and role ids.
 */
public class GetUsrGrpBusiRoleReq {
    private final int keyType;
    private final Set<Long> idSet;
    private final Set<Long> usrGrpIdSet;
    private final Set<String> usrGrpNumSet;
    private final Set<String> busiRoleIdSet;
    private final Set<String> busiRoleNumSet;

    public GetUsrGrpBusiRoleReq(int keyType, Set<Long> idSet, Set<Long> usrGrpIdSet, Set<String> usrGrpNumSet,
                                Set<String> busiRoleIdSet, Set<String> busiRoleNumSet) {
        this.keyType = keyType;
        this.idSet = idSet;
        this.usrGrpIdSet = usrGrpIdSet;
        this.usrGrpNumSet = usrGrpNumSet;
        this.busiRoleIdSet = busiRoleIdSet;
        this.busiRoleNumSet = busiRoleNumSet;
    }

    public int getKeyType() {
        return keyType;
    }

    /** The assignments' own ids. */
    public Set<Long> getIdSet() {
        return idSet;
    }

    public Set<Long> getUsrGrpIdSet() {
        return usrGrpIdSet;
    }

    public Set<String> getUsrGrpNumSet() {
        return usrGrpNumSet;
    }

    public Set<String> getBusiRoleIdSet() {
        return busiRoleIdSet;
    }

    public Set<String> getBusiRoleNumSet() {
        return busiRoleNumSet;
    }
}
