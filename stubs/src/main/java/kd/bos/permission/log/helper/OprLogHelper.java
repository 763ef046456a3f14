/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.helper;

import java.util.Map;
import java.util.logging.Logger;

/** The operation-rule log: the stand-in writes each entry, with its before and after data, to the JVM's logging. */
public class OprLogHelper {
    private static final Logger LOG = Logger.getLogger("kd.bos.permission.log");

    public static void add(String busiType, Map<String, Map<String, Object>> logMap, String formNum, String appId) {
        logMap.forEach((objId, entry) -> LOG.info(busiType + " " + formNum + " " + appId + " " + objId
                + " " + entry.get("pre_data") + " -> " + entry.get("after_data")));
    }
}
