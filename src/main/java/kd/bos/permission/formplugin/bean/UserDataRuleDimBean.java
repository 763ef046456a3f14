/*
 * The data rules a user holds under one dimension object (dimension type and id): its
 * permission-item rules and base-data property rules, the include-subordinates flag shared by
 * them, and what the page has done to the dimension since it was loaded.
 */
package kd.bos.permission.formplugin.bean;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.formplugin.enumeration.DataStatus;

public class UserDataRuleDimBean {
    private Long dimId;
    private String dimType;
    private Boolean isIncludeSub;
    private DataStatus dataStatus;
    private List<UserPermItemRuleBean> permItemRules = new ArrayList<>();
    private List<UserBdPropRuleBean> bdPropRules = new ArrayList<>();

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Boolean getIsIncludeSub() {
        return isIncludeSub;
    }

    public void setIsIncludeSub(Boolean isIncludeSub) {
        this.isIncludeSub = isIncludeSub;
    }

    public DataStatus getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(DataStatus dataStatus) {
        this.dataStatus = dataStatus;
    }

    public List<UserPermItemRuleBean> getPermItemRules() {
        return permItemRules;
    }

    public void setPermItemRules(List<UserPermItemRuleBean> permItemRules) {
        this.permItemRules = permItemRules;
    }

    public List<UserBdPropRuleBean> getBdPropRules() {
        return bdPropRules;
    }

    public void setBdPropRules(List<UserBdPropRuleBean> bdPropRules) {
        this.bdPropRules = bdPropRules;
    }
}
