/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.enums;

/** The kinds of an import: new rows only, override existing ones, or override and add. */
public enum EnumsImportType {
    NEW("new"),
    OVERRIDE("override"),
    OVERRIDENEW("overridenew");

    private final String value;

    EnumsImportType(String value) {
        this.value = value;
    }

    /** The kind of this option value, or null. */
    public static EnumsImportType getImportTypeEnum(Object value) {
        for (EnumsImportType t : values()) {
            if (t.value.equals(value)) {
                return t;
            }
        }
        return null;
    }
}
