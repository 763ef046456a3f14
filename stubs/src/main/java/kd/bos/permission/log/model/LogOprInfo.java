/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.model;

/** What an operation-rule log entry records about one rule object. */
public class LogOprInfo {
    private String operationRuleId;
    private String name;
    private String publicYesOrNo;
    private String presetYesOrNo;
    private String ruleText;
    private String operationKey;
    private String operation;
    private String operationRuleObjId;
    private String entityId;
    private String entityName;
    private String appId;
    private String appName;
    private String objenabled;

    public String getOperationRuleId() {
        return operationRuleId;
    }

    public void setOperationRuleId(String operationRuleId) {
        this.operationRuleId = operationRuleId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPublicYesOrNo() {
        return publicYesOrNo;
    }

    public void setPublicYesOrNo(String publicYesOrNo) {
        this.publicYesOrNo = publicYesOrNo;
    }

    public String getPresetYesOrNo() {
        return presetYesOrNo;
    }

    public void setPresetYesOrNo(String presetYesOrNo) {
        this.presetYesOrNo = presetYesOrNo;
    }

    public String getRuleText() {
        return ruleText;
    }

    public void setRuleText(String ruleText) {
        this.ruleText = ruleText;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getOperationRuleObjId() {
        return operationRuleObjId;
    }

    public void setOperationRuleObjId(String operationRuleObjId) {
        this.operationRuleObjId = operationRuleObjId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getObjenabled() {
        return objenabled;
    }

    public void setObjenabled(String objenabled) {
        this.objenabled = objenabled;
    }
}
