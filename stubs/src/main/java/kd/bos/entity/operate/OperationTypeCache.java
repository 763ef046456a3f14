/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.operate;

import java.util.Set;

/** Operation types: those acting on the entity's data, and those of the form only. */
public class OperationTypeCache {
    private static final Set<String> ENTITY_OPERATIONS = Set.of("new", "save", "submit", "unsubmit", "audit", "unaudit",
            "delete", "enable", "disable");

    public static boolean isEntityOperation(String type) {
        return ENTITY_OPERATIONS.contains(type);
    }
}
