/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.enums;

import java.util.LinkedHashMap;
import java.util.Map;

/** Who may use a role: its own administrator group, those it is assigned to, or every one. */
public enum EnumsUseScope {
    PRIVATE("0", "私有"),
    ASSIGN("1", "分配"),
    ALL("2", "公开");

    private final String type;
    private final String name;

    EnumsUseScope(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    /** The types by name. */
    public static Map<String, String> getMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (EnumsUseScope e : values()) {
            map.put(e.name, e.type);
        }
        return map;
    }
}
