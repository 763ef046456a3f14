/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.model;

/** A data rule of the old kind, as the permission log reads it. */
public class LogOldDataRule {
    private final String appId;
    private final String entityId;

    public LogOldDataRule(String appId, String entityId) {
        this.appId = appId;
        this.entityId = entityId;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityId() {
        return entityId;
    }
}
