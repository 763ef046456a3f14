/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** One disabled function permission a user holds on a dimension object, as the permission log compares them. */
public class LogDimDis {
    private Long userId;
    private String dimType;
    private Long dimId;
    private String appId;
    private String entityNum;
    private String permItemId;

    public LogDimDis(Long userId, String dimType, Long dimId, String appId, String entityNum, String permItemId) {
        this.userId = userId;
        this.dimType = dimType;
        this.dimId = dimId;
        this.appId = appId;
        this.entityNum = entityNum;
        this.permItemId = permItemId;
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

    public String getPermItemId() {
        return permItemId;
    }

    /** What the later list adds ("add") and what it no longer holds ("del"). */
    public static Map<String, Object> logCompareMutiThread(List<LogDimDis> before, List<LogDimDis> after) {
        Map<String, Object> diff = new HashMap<>(2);
        List<LogDimDis> add = new ArrayList<>(after);
        add.removeAll(before);
        List<LogDimDis> del = new ArrayList<>(before);
        del.removeAll(after);
        diff.put("add", add);
        diff.put("del", del);
        return diff;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LogDimDis)) {
            return false;
        }
        LogDimDis other = (LogDimDis) o;
        return Objects.equals(userId, other.userId)
                && Objects.equals(dimType, other.dimType)
                && Objects.equals(dimId, other.dimId)
                && Objects.equals(appId, other.appId)
                && Objects.equals(entityNum, other.entityNum)
                && Objects.equals(permItemId, other.permItemId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, dimType, dimId, appId, entityNum, permItemId);
    }
}
