/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** One field permission a user holds on a dimension object, as the permission log compares them. */
public class LogDimField {
    private Long userId;
    private String dimType;
    private Long dimId;
    private String appId;
    private String entityNum;
    private String fieldName;
    private String controlMode;

    public LogDimField(Long userId, String dimType, Long dimId, String appId, String entityNum, String fieldName, String controlMode) {
        this.userId = userId;
        this.dimType = dimType;
        this.dimId = dimId;
        this.appId = appId;
        this.entityNum = entityNum;
        this.fieldName = fieldName;
        this.controlMode = controlMode;
    }

    public Long getUserId() {
        return userId;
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

    public String getFieldName() {
        return fieldName;
    }

    public String getControlMode() {
        return controlMode;
    }

    /** What the later list adds ("add") and what it no longer holds ("del"). */
    public static Map<String, Object> logCompareMutiThread(List<LogDimField> before, List<LogDimField> after) {
        Map<String, Object> diff = new HashMap<>(2);
        List<LogDimField> add = new ArrayList<>(after);
        add.removeAll(before);
        List<LogDimField> del = new ArrayList<>(before);
        del.removeAll(after);
        diff.put("add", add);
        diff.put("del", del);
        return diff;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LogDimField)) {
            return false;
        }
        LogDimField other = (LogDimField) o;
        return Objects.equals(userId, other.userId)
                && Objects.equals(dimType, other.dimType)
                && Objects.equals(dimId, other.dimId)
                && Objects.equals(appId, other.appId)
                && Objects.equals(entityNum, other.entityNum)
                && Objects.equals(fieldName, other.fieldName)
                && Objects.equals(controlMode, other.controlMode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, dimType, dimId, appId, entityNum, fieldName, controlMode);
    }
}
