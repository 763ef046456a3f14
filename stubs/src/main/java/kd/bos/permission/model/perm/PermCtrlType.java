/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm;

/** A permission control type (perm_ctrltype): the entity of its dimension and its name. */
public class PermCtrlType {
    private String bizObjectId;
    private String name;

    public PermCtrlType(String bizObjectId, String name) {
        this.bizObjectId = bizObjectId;
        this.name = name;
    }

    public String getBizObjectId() { return bizObjectId; }
    public String getName() { return name; }
}
