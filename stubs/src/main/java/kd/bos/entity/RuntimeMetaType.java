/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity;

/** The kinds of runtime metadata kept for entities (t_meta_entity.ftype). */
public enum RuntimeMetaType {
    PermissionControlType(7);

    private final int value;

    RuntimeMetaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
