/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.helper;

import java.util.Map;
import java.util.logging.Logger;

import kd.bos.permission.log.model.PermLogBusiType;

/** The operation-rule log: the stand-in writes each entry, with its before and after data, to the JVM's logging. */
public class OprLogHelper {
    private static final Logger LOG = Logger.getLogger("kd.bos.permission.log");

    /** The entries of a business type (null where the log stores none of that code). */
    public static void add(PermLogBusiType busiType, Map<String, Map<String, Object>> logMap, String formNum, String appId) {
        String type = busiType == null ? null : busiType.getBusiType();
        logMap.forEach((objId, entry) -> LOG.info(type + " " + formNum + " " + appId + " " + objId
                + " " + entry.get("pre_data") + " -> " + entry.get("after_data")));
    }
}
