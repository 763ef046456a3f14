/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.App;

/** The apps, as stored (bos_devportal_bizapp; an extension app names the app it extends in masterid). */
public class AppHelper {
    private static List<DynamicObject> apps() {
        return DataStore.get().loadAll("bos_devportal_bizapp");
    }

    private static boolean isExtension(DynamicObject app) {
        String master = app.getString("masterid");
        return master != null && !master.trim().isEmpty() && !master.equals(app.getString("id"));
    }

    private static App app(DynamicObject o) {
        return new App(o.getString("id"), o.getString("number"), o.getString("name"), o.getString("bizcloud"));
    }

    /** Each extension app with the app it extends. */
    public static Map<String, String> getExtAppAndOrgnlAppRel() {
        Map<String, String> rel = new LinkedHashMap<>();
        for (DynamicObject app : apps()) {
            if (isExtension(app)) {
                rel.put(app.getString("id"), app.getString("masterid"));
            }
        }
        return rel;
    }

    /** The names of the apps, by id. */
    public static Map<String, String> getAllAppIdNameMap(Collection<String> appIds) {
        Map<String, String> names = new LinkedHashMap<>();
        for (DynamicObject app : apps()) {
            if (appIds.contains(app.getString("id"))) {
                names.put(app.getString("id"), app.getString("name"));
            }
        }
        return names;
    }

    /** For each app, the apps that extend it. */
    public static Map<String, Set<String>> getOri2ExtAppIdMap(Set<String> appIds) {
        Map<String, Set<String>> map = new LinkedHashMap<>();
        for (String appId : appIds) {
            map.put(appId, new LinkedHashSet<>());
        }
        for (DynamicObject app : apps()) {
            if (isExtension(app) && map.containsKey(app.getString("masterid"))) {
                map.get(app.getString("masterid")).add(app.getString("id"));
            }
        }
        return map;
    }

    /** The app of this key or number; an app with no key where there is none. */
    public static App getMetaAppInfo(String appIdOrNum) {
        for (DynamicObject app : apps()) {
            if (app.getString("id").equals(appIdOrNum) || String.valueOf(app.getString("number")).equals(appIdOrNum)) {
                return app(app);
            }
        }
        return new App(null, null, null, null);
    }

    /** The stored apps whose id, number or name (the field given) is one of the values, by that value. */
    public static Map<String, Set<App>> getAppMap(Set<String> values, String field) {
        Map<String, Set<App>> map = new LinkedHashMap<>();
        QFilter filter = new QFilter(field, "in", new ArrayList<>(values));
        for (DynamicObject o : DataStore.get().query("bos_devportal_bizapp", new QFilter[]{filter})) {
            map.computeIfAbsent(o.getString(field), k -> new LinkedHashSet<>()).add(app(o));
        }
        return map;
    }
}
