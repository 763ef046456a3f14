/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.permission.enums.EnumsDataChangeType;

/** A data rule of an entity: its rules per permission item and per base-data property. */
public class DataRuleInfo {
    private Long id;
    private String number;
    private ILocaleString name;
    private String appId;
    private String entityNum;
    private boolean detail;
    private Boolean enable;
    private String dataRule;
    private List<PermItemsDataRule> permItemsDataRule = new ArrayList<>();
    private List<BdPropsDataRule> bdPropsDataRule = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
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

    public boolean isDetail() {
        return detail;
    }

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public String getDataRule() {
        return dataRule;
    }

    public void setDataRule(String dataRule) {
        this.dataRule = dataRule;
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

    /** The rule of a permission item. */
    public static class PermItemsDataRule {
        private String permItemId;
        private Long dataRuleId;
        private DataRuleInfo dataRule;
        private EnumsDataChangeType dataChangeType;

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

    /** The rule of a base-data property. */
    public static class BdPropsDataRule {
        private String propKey;
        private String propEntNum;
        private Long dataRuleId;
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

        public Long getDataRuleId() {
            return dataRuleId;
        }

        public void setDataRuleId(Long dataRuleId) {
            this.dataRuleId = dataRuleId;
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
