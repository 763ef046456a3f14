/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm;

import java.util.Objects;

/** A data rule of a permission item, in the new data-rule model. */
public class NewDrPerm {
    private String appId;
    private String entityNumber;
    private String permItemId;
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

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NewDrPerm)) {
            return false;
        }
        NewDrPerm o = (NewDrPerm) obj;
        return Objects.equals(appId, o.appId) && Objects.equals(entityNumber, o.entityNumber) && Objects.equals(permItemId, o.permItemId) && Objects.equals(dataRuleId, o.dataRuleId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId, entityNumber, permItemId, dataRuleId);
    }
}
