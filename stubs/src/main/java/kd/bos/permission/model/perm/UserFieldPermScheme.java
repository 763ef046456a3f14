/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm;

import java.util.Objects;

/** A field permission scheme a user holds on an entity under a dimension object (t_perm_userfieldscheme). */
public class UserFieldPermScheme {
    private Long userId;
    private String dimType;
    private Long dimId;
    private String appId;
    private String entNum;
    private Long schemeId;

    public UserFieldPermScheme(Long userId, String dimType, Long dimId, String appId, String entNum, Long schemeId) {
        this.userId = userId;
        this.dimType = dimType;
        this.dimId = dimId;
        this.appId = appId;
        this.entNum = entNum;
        this.schemeId = schemeId;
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

    public String getEntNum() {
        return entNum;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserFieldPermScheme)) {
            return false;
        }
        UserFieldPermScheme other = (UserFieldPermScheme) o;
        return Objects.equals(userId, other.userId) && Objects.equals(dimType, other.dimType)
                && Objects.equals(dimId, other.dimId) && Objects.equals(appId, other.appId)
                && Objects.equals(entNum, other.entNum) && Objects.equals(schemeId, other.schemeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, dimType, dimId, appId, entNum, schemeId);
    }
}
