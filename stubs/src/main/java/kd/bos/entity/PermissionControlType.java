/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity;

/** How permissions control a business object: whether by function, and in which dimension. */
public class PermissionControlType {
    private final boolean controlFunction;
    private final String dimension;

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
