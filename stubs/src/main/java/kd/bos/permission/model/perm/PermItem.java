/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm;

import java.util.Objects;

/** A permission item, and where it applies: the app (by id or number) and the business object's number. */
public class PermItem extends Entity {
    private String permItemId;
    private String number;
    private String name;
    private String appId;
    private String appNumber;
    private String entityNumber;

    public PermItem() {
    }

    public PermItem(String id, String number, String name, String appNumber, String entityNumber) {
        this.permItemId = id;
        this.number = number;
        this.name = name;
        this.appNumber = appNumber;
        this.entityNumber = entityNumber;
    }

    public String getId() {
        return permItemId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public String getPermItemNumber() {
        return number;
    }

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
        return Objects.equals(permItemId, o.permItemId) && Objects.equals(appId, o.appId)
                && Objects.equals(appNumber, o.appNumber) && Objects.equals(entityNumber, o.entityNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(permItemId, appId, appNumber, entityNumber);
    }
}
