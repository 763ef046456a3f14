/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.req.usrgrprole;

import java.util.Set;

/**
 * Asks for stored user-group roles: those of these keys, or those meeting the sets given (a null
 * set does not restrict). Key type 1 keys the answer by "group|role|type|object".
 */
public class GetUsrGrpRoleDimReq {
    private int keyType;
    private Set<String> mainIdSet;
    private Set<Long> usrGrpIdSet;
    private Set<String> usrGrpNumSet;
    private Set<String> roleIdSet;
    private Set<String> roleNumSet;
    private Set<String> dimTypeSet;
    private Set<Long> dimIdSet;
    private Set<String> dimNumSet;

    public GetUsrGrpRoleDimReq() {
    }

    public GetUsrGrpRoleDimReq(int keyType, Set<String> mainIdSet, Set<Long> usrGrpIdSet, Set<String> usrGrpNumSet,
                               Set<String> roleIdSet, Set<String> roleNumSet, Set<String> dimTypeSet, Set<Long> dimIdSet,
                               Set<String> dimNumSet) {
        this.keyType = keyType;
        this.mainIdSet = mainIdSet;
        this.usrGrpIdSet = usrGrpIdSet;
        this.usrGrpNumSet = usrGrpNumSet;
        this.roleIdSet = roleIdSet;
        this.roleNumSet = roleNumSet;
        this.dimTypeSet = dimTypeSet;
        this.dimIdSet = dimIdSet;
        this.dimNumSet = dimNumSet;
    }

    public Set<String> getMainIdSet() {
        return mainIdSet;
    }

    public void setMainIdSet(Set<String> mainIdSet) {
        this.mainIdSet = mainIdSet;
    }

    public Set<Long> getUsrGrpIdSet() {
        return usrGrpIdSet;
    }

    public Set<String> getUsrGrpNumSet() {
        return usrGrpNumSet;
    }

    public Set<String> getRoleIdSet() {
        return roleIdSet;
    }

    public Set<String> getRoleNumSet() {
        return roleNumSet;
    }

    public Set<String> getDimTypeSet() {
        return dimTypeSet;
    }

    public Set<Long> getDimIdSet() {
        return dimIdSet;
    }

    public Set<String> getDimNumSet() {
        return dimNumSet;
    }
}
