/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm;

/** An administrator group: its key, number and name. */
public class AdmGroup {
    private final String id;
    private final String number;
    private final String name;

    public AdmGroup(String id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getId() {
        return id;
    }
}
