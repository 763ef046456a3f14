/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.permission.enums.EnumsDataChangeType;

/** The data rules of a common role: per entity, in the new model and as entries of the old one. */
public class DataRulesInfo {
    private Long id;
    private String number;
    private ILocaleString name;
    private EnumsDataChangeType dataChangeType;
    private List<EntDataRuleInfo> entDataRuleInfos = new ArrayList<>();
    private List<DataRulesEntryInfo> entryInfos = new ArrayList<>();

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

    public EnumsDataChangeType getDataChangeType() {
        return dataChangeType;
    }

    public void setDataChangeType(EnumsDataChangeType dataChangeType) {
        this.dataChangeType = dataChangeType;
    }

    public List<EntDataRuleInfo> getEntDataRuleInfos() {
        return entDataRuleInfos;
    }

    public void setEntDataRuleInfos(List<EntDataRuleInfo> entDataRuleInfos) {
        this.entDataRuleInfos = entDataRuleInfos;
    }

    public List<DataRulesEntryInfo> getEntryInfos() {
        return entryInfos;
    }

    public void setEntryInfos(List<DataRulesEntryInfo> entryInfos) {
        this.entryInfos = entryInfos;
    }

    /** The data rule of one entity of an app. */
    public static class DataRulesEntryInfo {
        private String appId;
        private String entityNum;
        private DataRuleInfo dataRule;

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

        public DataRuleInfo getDataRule() {
            return dataRule;
        }

        public void setDataRule(DataRuleInfo dataRule) {
            this.dataRule = dataRule;
        }
    }
}
