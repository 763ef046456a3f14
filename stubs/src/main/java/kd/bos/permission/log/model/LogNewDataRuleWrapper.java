/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.model;

import java.util.LinkedHashSet;
import java.util.Set;

/** The data rules of a role: the app and entity each applies to, as "app|entity". */
public class LogNewDataRuleWrapper {
    private final Set<String> newDRAppEntitySet = new LinkedHashSet<>();

    public Set<String> getNewDRAppEntitySet() {
        return newDRAppEntitySet;
    }
}
