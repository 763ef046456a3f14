/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.usrgrprule;

/**
 * A user group's rule: the users of the source entity's records (their user field) whose group
 * field holds one of the rule's values belong to the group; the operation says when to sync.
 */
public class UsrGrpRule {
    private Long usrGrpId;
    private String ruleConfType;
    private String srcEntity;
    private String userFieldKey;
    private String oper;

    public Long getUsrGrpId() {
        return usrGrpId;
    }

    public void setUsrGrpId(Long usrGrpId) {
        this.usrGrpId = usrGrpId;
    }

    public String getRuleConfType() {
        return ruleConfType;
    }

    public void setRuleConfType(String ruleConfType) {
        this.ruleConfType = ruleConfType;
    }

    public String getSrcEntity() {
        return srcEntity;
    }

    public void setSrcEntity(String srcEntity) {
        this.srcEntity = srcEntity;
    }

    public String getUserFieldKey() {
        return userFieldKey;
    }

    public void setUserFieldKey(String userFieldKey) {
        this.userFieldKey = userFieldKey;
    }

    public String getOper() {
        return oper;
    }

    public void setOper(String oper) {
        this.oper = oper;
    }
}
