/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm;

import java.util.Objects;

/** A data rule of a base-data property, in the new data-rule model. */
public class NewDrPrPerm {
    private String appId;
    private String entityNumber;
    private String propKey;
    private String propEntNum;
    private Long dataRuleId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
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

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NewDrPrPerm)) {
            return false;
        }
        NewDrPrPerm o = (NewDrPrPerm) obj;
        return Objects.equals(appId, o.appId) && Objects.equals(entityNumber, o.entityNumber) && Objects.equals(propKey, o.propKey) && Objects.equals(propEntNum, o.propEntNum) && Objects.equals(dataRuleId, o.dataRuleId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId, entityNumber, propKey, propEntNum, dataRuleId);
    }
}
