/* Stand-in for the platform's permission service API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm.req.admin.get;

import java.util.Set;

/** Which administrator groups to get: those of these administrator schemes. */
public class GetAdmGrpReq {
    private Set<Long> adminSchemeSet;

    public Set<Long> getAdminSchemeSet() {
        return adminSchemeSet;
    }

    public void setAdminSchemeSet(Set<Long> adminSchemeSet) {
        this.adminSchemeSet = adminSchemeSet;
    }
}
