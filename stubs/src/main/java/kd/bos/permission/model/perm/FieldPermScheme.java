/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm;

import java.util.Objects;

/** A field permission scheme of an app's entity. */
public class FieldPermScheme {
    private Long id;
    private String appId;
    private String entityNumber;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FieldPermScheme)) {
            return false;
        }
        FieldPermScheme o = (FieldPermScheme) obj;
        return Objects.equals(id, o.id) && Objects.equals(appId, o.appId) && Objects.equals(entityNumber, o.entityNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, appId, entityNumber);
    }
}
