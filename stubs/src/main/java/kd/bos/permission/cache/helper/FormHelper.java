/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.FormMetadata;
import kd.bos.orm.DataStore;

/**
 * Forms and business objects: names from the form metadata; the business objects from the stored
 * bos_entityobject (number, its app, the original an extension extends, its permission items).
 */
public class FormHelper {
    public static String getRuntimeFormName(String formNum) {
        FormMetadata meta = FormMetadata.get(formNum);
        return meta == null ? null : meta.getName();
    }

    private static List<DynamicObject> entities() {
        return DataStore.get().loadAll("bos_entityobject");
    }

    /** For each app, the business objects published in it. */
    public static Map<String, Set<String>> getPublishAppEntSetMap(Set<String> appIds, Set<String> entNums) {
        Map<String, Set<String>> map = new LinkedHashMap<>();
        for (DynamicObject e : entities()) {
            String app = e.getString("bizappid");
            if (appIds.contains(app) && (entNums == null || entNums.contains(e.getString("number")))) {
                map.computeIfAbsent(app, k -> new LinkedHashSet<>()).add(e.getString("number"));
            }
        }
        return map;
    }

    /** For each business object, those that extend it. */
    public static Map<String, Set<String>> getEntNum2ExtEntNumSetMap(Set<String> entNums) {
        Map<String, Set<String>> map = new LinkedHashMap<>();
        for (DynamicObject e : entities()) {
            String master = e.getString("masterid");
            if (master != null && entNums.contains(master)) {
                map.computeIfAbsent(master, k -> new LinkedHashSet<>()).add(e.getString("number"));
            }
        }
        return map;
    }

    /** The business objects with those that extend them. */
    public static Set<String> getOriAndExtEntNumSet(Set<String> entNums) {
        Set<String> all = new LinkedHashSet<>(entNums);
        getEntNum2ExtEntNumSetMap(entNums).values().forEach(all::addAll);
        return all;
    }

    /** The permission items of each business object. */
    public static Map<String, Set<String>> getEntPermItemIdSetMap(Set<String> entNums) {
        Map<String, Set<String>> map = new LinkedHashMap<>();
        for (DynamicObject e : entities()) {
            String items = e.getString("permitems");
            if (entNums.contains(e.getString("number")) && items != null) {
                map.put(e.getString("number"), new LinkedHashSet<>(Arrays.asList(items.split(","))));
            }
        }
        return map;
    }

    /** The forms with those that extend them. */
    public static Set<String> getIgnoreRefEntNumSet(String... formNums) {
        return getOriAndExtEntNumSet(new LinkedHashSet<>(Arrays.asList(formNums)));
    }

    /** The stored business objects whose id, number or name (the field given) is one of the values, by that value. */
    public static Map<String, Set<kd.bos.permission.model.perm.Entity>> getEntMap(Set<String> values, String field) {
        Map<String, Set<kd.bos.permission.model.perm.Entity>> map = new LinkedHashMap<>();
        for (DynamicObject e : entities()) {
            if (values.contains(e.getString(field))) {
                map.computeIfAbsent(e.getString(field), k -> new LinkedHashSet<>()).add(new kd.bos.permission.model.perm.Entity(
                        e.getString("id"), e.getString("number"), e.getString("name"), e.getString("bizappid")));
            }
        }
        return map;
    }
}
