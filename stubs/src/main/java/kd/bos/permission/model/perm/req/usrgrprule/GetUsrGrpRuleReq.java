/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.req.usrgrprule;

import java.util.Set;

/** Which user-group rules to read: those of these groups, or with these source entities; any where null. */
public class GetUsrGrpRuleReq {
    private Set<Long> usrGrpIdSet;
    private Set<String> sourceEntNumSet;

    public Set<Long> getUsrGrpIdSet() {
        return usrGrpIdSet;
    }

    public void setUsrGrpIdSet(Set<Long> usrGrpIdSet) {
        this.usrGrpIdSet = usrGrpIdSet;
    }

    public Set<String> getSourceEntNumSet() {
        return sourceEntNumSet;
    }

    public void setSourceEntNumSet(Set<String> sourceEntNumSet) {
        this.sourceEntNumSet = sourceEntNumSet;
    }
}
