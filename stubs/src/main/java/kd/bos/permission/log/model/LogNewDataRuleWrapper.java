/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A role's data rules as the permission log reads them: the apps and entities they apply to. */
public class LogNewDataRuleWrapper {
    private final Set<String> appEntities = new LinkedHashSet<>();

    public void add(String appId, String entityId) {
        appEntities.add(appId + "|" + entityId);
    }

    /** Each rule's app and entity as "appId|entityId". */
    public Set<String> getNewDRAppEntitySet() {
        return new LinkedHashSet<>(appEntities);
    }

    /** Each rule's app and entity as a one-entry map of app id to entity id. */
    public List<Map<String, String>> getNewDRAppEntityList() {
        List<Map<String, String>> list = new ArrayList<>();
        for (String s : appEntities) {
            String[] split = s.split("\\|", 2);
            Map<String, String> map = new HashMap<>(2);
            map.put(split[0], split[1]);
            list.add(map);
        }
        return list;
    }
}
