/*
 * One row of t_perm_userdatarule_prop: the data rule a user holds on one base-data property of one
 * entity in one app, with what the page has done to it since it was loaded.
 */
package kd.bos.permission.formplugin.bean;

import kd.bos.permission.formplugin.enumeration.DataStatus;

public class UserBdPropRuleBean {
    private Long id;
    private String appId;
    private String entityNum;
    private String propKey;
    private String propEntNum;
    private Long dataRuleId;
    private DataStatus dataStatus;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public String getPropEntNum() {
        return propEntNum;
    }

    public void setPropEntNum(String propEntNum) {
        this.propEntNum = propEntNum;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    public DataStatus getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(DataStatus dataStatus) {
        this.dataStatus = dataStatus;
    }
}
