/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.model.permbase;

import java.util.Objects;

/** A permission item of an entity of an app of a cloud, with their numbers and names; one item of a role's where it is stored. */
public class PermItem {
    private String cloudId;
    private String cloudNumber;
    private String cloudName;
    private String appId;
    private String appNumber;
    private String appName;
    private String entityId;
    private String entityNumber;
    private String entityName;
    private String permItemId;
    private String permItemNumber;
    private String permItemName;
    private String rolepermDetailId;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemNumber() {
        return permItemNumber;
    }

    public void setPermItemNumber(String permItemNumber) {
        this.permItemNumber = permItemNumber;
    }

    public String getPermItemName() {
        return permItemName;
    }

    public void setPermItemName(String permItemName) {
        this.permItemName = permItemName;
    }

    /** The key of the role's stored row of this item (t_perm_rolepermdetial.fentryid). */
    public String getRolepermDetailId() {
        return rolepermDetailId;
    }

    public void setRolepermDetailId(String rolepermDetailId) {
        this.rolepermDetailId = rolepermDetailId;
    }

    /** The same item: the same app, entity and permission item. */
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
