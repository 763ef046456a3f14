/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Writes the bill parameters of an entity; the stand-in keeps them for this run. */
public class ParameterWriter {
    static final Map<String, Map<String, Object>> BILL_PARAMETERS = new ConcurrentHashMap<>();

    public static void saveBillParameter(String entityNumber, Map<String, Object> params) {
        BILL_PARAMETERS.computeIfAbsent(entityNumber, k -> new HashMap<>()).putAll(params);
    }

    /** The stored parameters of an entity, for the reading side. */
    public static Map<String, Object> getBillParameters(String entityNumber) {
        return BILL_PARAMETERS.getOrDefault(entityNumber, new HashMap<>());
    }
}
