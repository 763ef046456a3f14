/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity;

/** How an entity's permissions are controlled: whether data permissions are forbidden on it. */
public class PermissionControlType {
    private final boolean forbidDataPerm;

    public PermissionControlType(boolean forbidDataPerm) {
        this.forbidDataPerm = forbidDataPerm;
    }

    public boolean isForbidDataPerm() {
        return forbidDataPerm;
    }
}
