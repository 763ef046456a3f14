/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm;

import java.util.Objects;

/** A user's new-style data rule: a data rule on a base-data property of an entity under a dimension object. */
public class DimNewDrPrPerm {
    private final String dimType;
    private final Long dimId;
    private final String appId;
    private final String entityNum;
    private final String propKey;
    private final String propEntNum;
    private final Long dataRuleId;

    public DimNewDrPrPerm(String dimType, Long dimId, String appId, String entityNum, String propKey, String propEntNum, Long dataRuleId) {
        this.dimType = dimType;
        this.dimId = dimId;
        this.appId = appId;
        this.entityNum = entityNum;
        this.propKey = propKey;
        this.propEntNum = propEntNum;
        this.dataRuleId = dataRuleId;
    }

    public String getDimType() {
        return dimType;
    }

    public Long getDimId() {
        return dimId;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public String getPropKey() {
        return propKey;
    }

    public String getPropEntNum() {
        return propEntNum;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    /** The same rule place (all but the data rule chosen). */
    public boolean samePlace(DimNewDrPrPerm other) {
        return Objects.equals(dimType, other.dimType)
                && Objects.equals(dimId, other.dimId)
                && Objects.equals(appId, other.appId)
                && Objects.equals(entityNum, other.entityNum)
                && Objects.equals(propKey, other.propKey)
                && Objects.equals(propEntNum, other.propEntNum);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DimNewDrPrPerm && samePlace((DimNewDrPrPerm) o) && Objects.equals(dataRuleId, ((DimNewDrPrPerm) o).dataRuleId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimType, dimId, appId, entityNum, propKey, propEntNum, dataRuleId);
    }
}
