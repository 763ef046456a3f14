/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity;

/** Which fields of an entity may be filtered on. */
public class GetFilterFieldsParameter {
    private final MainEntityType entityType;
    private boolean needMulBasedataField;

    public GetFilterFieldsParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public boolean isNeedMulBasedataField() {
        return needMulBasedataField;
    }

    public void setNeedMulBasedataField(boolean needMulBasedataField) {
        this.needMulBasedataField = needMulBasedataField;
    }
}
