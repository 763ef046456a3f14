/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.enums;

import java.util.LinkedHashMap;
import java.util.Map;

/** Who may use a role: every administrator group, or those it is assigned to. */
public enum EnumsUseScope {
    ALL("1", "全部"),
    ASSIGN("2", "指定管理员组");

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
