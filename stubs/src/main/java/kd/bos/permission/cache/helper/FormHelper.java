/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.FormMetadata;
import kd.bos.orm.DataStore;

/**
 * Business objects of the stand-in's store (bos_objecttype, keyed by number, with its app in
 * "bizappid" and, for an extension, its original object's number in "masterid"), and their forms.
 */
public class FormHelper {
    public static String getRuntimeFormName(String formNum) {
        FormMetadata meta = FormMetadata.get(formNum);
        return meta == null ? formNum : meta.getName();
    }

    /** Each object asked for, to its extension objects. */
    public static Map<String, Set<String>> getEntNum2ExtEntNumSetMap(Set<String> entNums) {
        Map<String, Set<String>> map = new HashMap<>();
        for (DynamicObject obj : DataStore.get().loadAll("bos_objecttype")) {
            String master = obj.getString("masterid");
            String number = obj.getString("number");
            if (master != null && entNums.contains(master) && !master.equals(number)) {
                map.computeIfAbsent(master, k -> new HashSet<>()).add(number);
            }
        }
        return map;
    }

    public static Set<String> getOriAndExtEntNumSet(Set<String> entNums) {
        Set<String> all = new HashSet<>(entNums);
        getEntNum2ExtEntNumSetMap(entNums).values().forEach(all::addAll);
        return all;
    }

    /** Each object to the permission items its operations check ("permission" of an operation). */
    public static Map<String, Set<String>> getEntPermItemIdSetMap(Set<String> entNums) {
        Map<String, Set<String>> map = new HashMap<>();
        for (String entNum : entNums) {
            FormMetadata meta = FormMetadata.get(entNum);
            Object ops = meta == null ? null : meta.getValue("operations");
            if (ops instanceof JSONObject) {
                for (Object op : ((JSONObject) ops).values()) {
                    String item = ((JSONObject) op).getString("permission");
                    if (item != null) {
                        map.computeIfAbsent(entNum, k -> new HashSet<>()).add(item);
                    }
                }
            }
        }
        return map;
    }

    /** Each app asked for, to the objects published in it. */
    public static Map<String, Set<String>> getPublishAppEntSetMap(Set<String> appIds, String cloudId) {
        Map<String, Set<String>> map = new HashMap<>();
        for (DynamicObject obj : DataStore.get().loadAll("bos_objecttype")) {
            String app = obj.getString("bizappid_id");
            if (app != null && appIds.contains(app)) {
                map.computeIfAbsent(app, k -> new HashSet<>()).add(obj.getString("number"));
            }
        }
        return map;
    }

    /** The numbers of the business objects that are no extension of another. */
    public static Set<String> getAllOriEntityNum() {
        Set<String> nums = new HashSet<>();
        for (DynamicObject obj : DataStore.get().loadAll("bos_objecttype")) {
            String master = obj.getString("masterid");
            if (master == null || master.trim().isEmpty() || master.equals(obj.getString("number"))) {
                nums.add(obj.getString("number"));
            }
        }
        return nums;
    }
}
