/*
 * One row of t_perm_userdatarule: the data rule a user holds on one permission item of one entity
 * in one app, with what the page has done to it since it was loaded.
 */
package kd.bos.permission.formplugin.bean;

import kd.bos.permission.formplugin.enumeration.DataStatus;

public class UserPermItemRuleBean {
    private Long id;
    private String appId;
    private String entityNum;
    private String permItemId;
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

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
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
