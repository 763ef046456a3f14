/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.permission.cache.helper.OperationHelper;

/** The operations of entities the event centre can listen to. */
public class EventCenterService {
    /** The names of an entity's operations of these keys (comma separated), joined with "；"; empty where one is unknown. */
    public static String getOperationName(String entityNum, String operationKeys) {
        if (entityNum == null || operationKeys == null || operationKeys.isEmpty()) {
            return "";
        }
        Map<String, String> names = OperationHelper.getOperationInfoMap(entityNum);
        List<String> found = new ArrayList<>();
        for (String key : operationKeys.split(",")) {
            if (!names.containsKey(key)) {
                return "";
            }
            found.add(names.get(key));
        }
        return String.join("；", found);
    }
}
