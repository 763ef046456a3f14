/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model;

import java.util.ArrayList;
import java.util.List;
import kd.bos.permission.enums.EnumsDataChangeType;

/** The data rules a common role sets on one entity, with how each changed on the page. */
public class EntDataRuleInfo {
    private String appId;
    private String entityNum;
    private EnumsDataChangeType dataChangeType;
    private List<PermItemsDataRule> permItemsDataRule = new ArrayList<>();
    private List<BdPropsDataRule> bdPropsDataRule = new ArrayList<>();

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

    public EnumsDataChangeType getDataChangeType() {
        return dataChangeType;
    }

    public void setDataChangeType(EnumsDataChangeType dataChangeType) {
        this.dataChangeType = dataChangeType;
    }

    public List<PermItemsDataRule> getPermItemsDataRule() {
        return permItemsDataRule;
    }

    public void setPermItemsDataRule(List<PermItemsDataRule> permItemsDataRule) {
        this.permItemsDataRule = permItemsDataRule;
    }

    public List<BdPropsDataRule> getBdPropsDataRule() {
        return bdPropsDataRule;
    }

    public void setBdPropsDataRule(List<BdPropsDataRule> bdPropsDataRule) {
        this.bdPropsDataRule = bdPropsDataRule;
    }

    /** The data rule of a permission item. */
    public static class PermItemsDataRule {
        private String permItemId;
        private DataRuleInfo dataRule;
        private EnumsDataChangeType dataChangeType;

        public String getPermItemId() {
            return permItemId;
        }

        public void setPermItemId(String permItemId) {
            this.permItemId = permItemId;
        }

        public DataRuleInfo getDataRule() {
            return dataRule;
        }

        public void setDataRule(DataRuleInfo dataRule) {
            this.dataRule = dataRule;
        }

        public EnumsDataChangeType getDataChangeType() {
            return dataChangeType;
        }

        public void setDataChangeType(EnumsDataChangeType dataChangeType) {
            this.dataChangeType = dataChangeType;
        }
    }

    /** The data rule of a base-data property. */
    public static class BdPropsDataRule {
        private String propKey;
        private String propEntNum;
        private DataRuleInfo dataRule;
        private EnumsDataChangeType dataChangeType;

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

        public DataRuleInfo getDataRule() {
            return dataRule;
        }

        public void setDataRule(DataRuleInfo dataRule) {
            this.dataRule = dataRule;
        }

        public EnumsDataChangeType getDataChangeType() {
            return dataChangeType;
        }

        public void setDataChangeType(EnumsDataChangeType dataChangeType) {
            this.dataChangeType = dataChangeType;
        }
    }
}
