/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.req;

import java.util.Date;

/** What a permission change is logged with, where permission logging is on. */
public class PermLogReq {
    private Boolean signPermLog;
    private String busiFrom;
    private String busiType;
    private String formIdentity;
    private String appId;
    private String cloudId;
    private String op;
    private String opbtn;
    private String interfaceMethod;
    private String opItemId;
    private String opItemNumber;
    private String opItemName;
    private Date operTime;
    private String clientType;
    private String clientIp;

    public Boolean getSignPermLog() {
        return signPermLog;
    }

    public void setSignPermLog(Boolean signPermLog) {
        this.signPermLog = signPermLog;
    }

    public void setBusiFrom(String busiFrom) {
        this.busiFrom = busiFrom;
    }

    public void setBusiType(String busiType) {
        this.busiType = busiType;
    }

    public String getFormIdentity() {
        return formIdentity;
    }

    public void setFormIdentity(String formIdentity) {
        this.formIdentity = formIdentity;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public void setOpbtn(String opbtn) {
        this.opbtn = opbtn;
    }

    public void setInterfaceMethod(String interfaceMethod) {
        this.interfaceMethod = interfaceMethod;
    }

    public String getOpItemNumber() {
        return opItemNumber;
    }

    public void setOpItemId(String opItemId) {
        this.opItemId = opItemId;
    }

    public void setOpItemNumber(String opItemNumber) {
        this.opItemNumber = opItemNumber;
    }

    public void setOpItemName(String opItemName) {
        this.opItemName = opItemName;
    }

    public void setOperTime(Date operTime) {
        this.operTime = operTime;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getBusiFrom() {
        return busiFrom;
    }

    public String getBusiType() {
        return busiType;
    }

    public String getAppId() {
        return appId;
    }

    public String getOpbtn() {
        return opbtn;
    }

    public Date getOperTime() {
        return operTime;
    }

    public String getClientIp() {
        return clientIp;
    }

    public String getOpItemId() {
        return opItemId;
    }

    public String getOpItemName() {
        return opItemName;
    }
}
