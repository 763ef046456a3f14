/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm;

/** A business role: its key, number and name. */
public class BusiRole {
    private final Long id;
    private final String number;
    private final String name;

    public BusiRole(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }
}
