/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity;

/** How permissions control a business object: whether by function, in which dimension, whether data permission is forbidden on it. */
public class PermissionControlType {
    private boolean forbidDataPerm;

    public PermissionControlType(boolean forbidDataPerm) {
        this.forbidDataPerm = forbidDataPerm;
    }

    public boolean isForbidDataPerm() {
        return forbidDataPerm;
    }
    private boolean controlFunction;
    private String dimension;

    public PermissionControlType(boolean controlFunction, String dimension) {
        this.controlFunction = controlFunction;
        this.dimension = dimension;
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
