/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.enums;

import java.util.LinkedHashMap;
import java.util.Map;

/** Enabled and disabled as an import cell holds them. */
public enum EnumsEnable {
    ENABLE("1", "可用"),
    DISABLE("0", "禁用");

    private final String value;
    private final String name;

    EnumsEnable(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /** The values by name. */
    public static Map<String, String> getMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (EnumsEnable e : values()) {
            map.put(e.name, e.value);
        }
        return map;
    }
}
