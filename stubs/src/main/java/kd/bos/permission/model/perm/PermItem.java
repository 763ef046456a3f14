/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm;

import java.util.Objects;

/** A permission item of an app's entity. */
public class PermItem {
    private String appId;
    private String entityNumber;
    private String permItemId;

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

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PermItem)) {
            return false;
        }
        PermItem o = (PermItem) obj;
        return Objects.equals(appId, o.appId) && Objects.equals(entityNumber, o.entityNumber) && Objects.equals(permItemId, o.permItemId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId, entityNumber, permItemId);
    }
}
