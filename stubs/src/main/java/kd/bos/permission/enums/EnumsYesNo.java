/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.enums;

import java.util.LinkedHashMap;
import java.util.Map;

/** Yes and no as an import cell holds them. */
public enum EnumsYesNo {
    YES("1", "是"),
    NO("0", "否");

    private final String value;
    private final String name;

    EnumsYesNo(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /** The values by name. */
    public static Map<String, String> getMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (EnumsYesNo e : values()) {
            map.put(e.name, e.value);
        }
        return map;
    }
}
