/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm;

import java.util.Objects;

/** A user's new-style data rule: a data rule on a permission item of an entity under a dimension object. */
public class DimNewDrPerm {
    private final String dimType;
    private final Long dimId;
    private final String appId;
    private final String entityNum;
    private final String permItemId;
    private final Long dataRuleId;

    public DimNewDrPerm(String dimType, Long dimId, String appId, String entityNum, String permItemId, Long dataRuleId) {
        this.dimType = dimType;
        this.dimId = dimId;
        this.appId = appId;
        this.entityNum = entityNum;
        this.permItemId = permItemId;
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

    public String getPermItemId() {
        return permItemId;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    /** The same rule place (all but the data rule chosen). */
    public boolean samePlace(DimNewDrPerm other) {
        return Objects.equals(dimType, other.dimType)
                && Objects.equals(dimId, other.dimId)
                && Objects.equals(appId, other.appId)
                && Objects.equals(entityNum, other.entityNum)
                && Objects.equals(permItemId, other.permItemId);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DimNewDrPerm && samePlace((DimNewDrPerm) o) && Objects.equals(dataRuleId, ((DimNewDrPerm) o).dataRuleId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimType, dimId, appId, entityNum, permItemId, dataRuleId);
    }
}
