/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Cuts permission log differences into the pieces one log record holds. */
public class PermMessage {
    /** One piece per kind of change ("add", "del", ...) that holds any. */
    public static List<Map<String, Object>> splitDiffMap(Map<String, Object> diffMap) {
        List<Map<String, Object>> pieces = new ArrayList<>();
        if (diffMap == null) {
            return pieces;
        }
        for (Map.Entry<String, Object> e : diffMap.entrySet()) {
            if (e.getValue() instanceof java.util.Collection && ((java.util.Collection<?>) e.getValue()).isEmpty()) {
                continue;
            }
            Map<String, Object> piece = new HashMap<>(2);
            piece.put(e.getKey(), e.getValue());
            pieces.add(piece);
        }
        return pieces;
    }
}
