/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.model;

/** An organisation: id and name. */
public class Org {
    private final Long id;
    private final String orgName;

    public Org(Long id, String orgName) {
        this.id = id;
        this.orgName = orgName;
    }

    public String getOrgName() {
        return orgName;
    }
}
