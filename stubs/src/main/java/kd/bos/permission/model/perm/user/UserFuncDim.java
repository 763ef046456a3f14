/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.user;

/** A permission item a user holds (or is denied) on a business object in a dimension object. */
public class UserFuncDim {
    private final String id;
    private final Long userId;
    private final String userNumber;
    private final String appId;
    private final String entityNumber;
    private final String permItemId;
    private final String dimType;
    private final Long dimId;

    public UserFuncDim(String id, Long userId, String userNumber, String appId, String entityNumber, String permItemId,
                       String dimType, Long dimId) {
        this.id = id;
        this.userId = userId;
        this.userNumber = userNumber;
        this.appId = appId;
        this.entityNumber = entityNumber;
        this.permItemId = permItemId;
        this.dimType = dimType;
        this.dimId = dimId;
    }

    public String getId() {
        return id;
    }

    public Long getUserId() {
        return userId;
    }

    /** "user|entity|item|type|object", the key of one holding. */
    public String getKey() {
        return userNumber + "|" + entityNumber + "|" + permItemId + "|" + dimType + "|" + dimId;
    }
}
