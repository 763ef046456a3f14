/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.permission.cache.model.permbase.Cloud;

/** Clouds and their apps, from the stand-in's store (bos_devportal_bizcloud, bos_devportal_bizapp). */
public class CloudHelper {
    public static Map<String, String> getAllCloudIdNameMap() {
        Map<String, String> map = new HashMap<>();
        for (DynamicObject cloud : DataStore.get().loadAll("bos_devportal_bizcloud")) {
            map.put(cloud.getString("id"), cloud.getString("name"));
        }
        return map;
    }

    /** The cloud of each app (of the apps asked for, or of all where none are named), by app id. */
    public static Map<String, Cloud> getCloudMap(Set<String> appIds) {
        Map<String, Cloud> map = new HashMap<>();
        for (DynamicObject app : DataStore.get().loadAll("bos_devportal_bizapp")) {
            DynamicObject cloud = app.getDynamicObject("bizcloud");
            if (cloud != null && (appIds == null || appIds.contains(app.getString("id")))) {
                map.put(app.getString("id"), new Cloud(cloud.getString("id"), cloud.getString("number")));
            }
        }
        return map;
    }

    /** The apps that pass the filters, by the id of their cloud. */
    public static Map<String, Set<App>> getCloudAppIdSetMap(QFilter... filters) {
        Map<String, Set<App>> map = new HashMap<>();
        for (DynamicObject app : DataStore.get().query("bos_devportal_bizapp", filters)) {
            map.computeIfAbsent(app.getString("bizcloud_id"), k -> new HashSet<>())
                    .add(new App(app.getString("id"), app.getString("number"), app.getString("name")));
        }
        return map;
    }
}
