/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm;

/** A group of common roles: its key, number and name. */
public class ComRoleGroup {
    private final String id;
    private final String number;
    private final String name;

    public ComRoleGroup(String id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getId() {
        return id;
    }
}
