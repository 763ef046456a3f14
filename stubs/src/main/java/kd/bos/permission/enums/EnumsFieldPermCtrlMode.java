/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.enums;

/** How a field permission controls its field: the stored code of each mode. */
public enum EnumsFieldPermCtrlMode {
    FORBID_VIEW("1"), FORBID_EDIT("2");

    private final String type;

    EnumsFieldPermCtrlMode(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
