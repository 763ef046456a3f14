/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.model;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The data rules of a role: the app and entity each applies to, as "app|entity". */
public class LogNewDataRuleWrapper {
    /** Each rule's app and entity as "appId|entityId". */
    public Set<String> getNewDRAppEntitySet() {
        return new LinkedHashSet<>(appEntities);
    }
    private final Set<String> appEntities = new LinkedHashSet<>();

    public void add(String appId, String entityId) {
        appEntities.add(appId + "|" + entityId);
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
