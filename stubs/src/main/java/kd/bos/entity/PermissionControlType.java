/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity;

/** How permissions control a business object: whether by function, in which dimension, and whether data permissions are forbidden. */
public class PermissionControlType {
    private final boolean forbidDataPerm;

    public PermissionControlType(boolean forbidDataPerm) {
        this.controlFunction = false;
        this.dimension = null;
        this.forbidDataPerm = forbidDataPerm;
    }

    public boolean isForbidDataPerm() {
        return forbidDataPerm;
    }
    private final boolean controlFunction;
    private final String dimension;

    public PermissionControlType(boolean controlFunction, String dimension) {
        this.controlFunction = controlFunction;
        this.dimension = dimension;
        this.forbidDataPerm = false;
    }

    public boolean isControlFunction() {
        return controlFunction;
    }

    /** Whether the object is controlled in no dimension. */
    public boolean isEmptyObject() {
        return dimension == null || dimension.isEmpty();
    }

    public String getDimension() {
        return dimension;
    }
}
