/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.req.field;

import java.util.Set;

/** Which field permission schemes of common roles to read: by role, scheme, app, entity and sensitivity ("1" sensitive). */
public class ComRoleFieldPermSchemeReq {
    private final Set<String> roleIds;
    private final Set<Long> fpsIds;
    private final Set<String> appIds;
    private final Set<String> entityNumbers;
    private final Set<String> fieldNames;
    private final Set<String> sensitives;

    public ComRoleFieldPermSchemeReq(Set<String> roleIds, Set<Long> fpsIds, Set<String> appIds, Set<String> entityNumbers,
                                     Set<String> fieldNames, Set<String> sensitives) {
        this.roleIds = roleIds;
        this.fpsIds = fpsIds;
        this.appIds = appIds;
        this.entityNumbers = entityNumbers;
        this.fieldNames = fieldNames;
        this.sensitives = sensitives;
    }

    public Set<String> getRoleIds() {
        return roleIds;
    }

    public Set<Long> getFpsIds() {
        return fpsIds;
    }

    public Set<String> getAppIds() {
        return appIds;
    }

    public Set<String> getEntityNumbers() {
        return entityNumbers;
    }

    public Set<String> getSensitives() {
        return sensitives;
    }
}
