/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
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

    private static final Set<String> PHYSIC_TAB_MODEL_TYPES = new LinkedHashSet<>(Arrays.asList("BillFormModel", "BaseFormModel"));

    /** The form model types stored in tables of their own, as a SQL list. */
    public static String getHasPhysicTabModelTypeStr() {
        StringJoiner s = new StringJoiner(",");
        PHYSIC_TAB_MODEL_TYPES.forEach(t -> s.add("'" + t + "'"));
        return s.toString();
    }

    public static Set<String> getHasPhysicTabModelTypeSet() {
        return new LinkedHashSet<>(PHYSIC_TAB_MODEL_TYPES);
    }

    /** The business objects of the store whose number or name holds the text: runtime and design ids, name and number. */
    public static DataSet getEntDsOfRuntime(String searchText, boolean isShowNum) {
        List<String> names = Arrays.asList("runtimeEntId", "runtimeEntName", "runtimeEntNum", "designEntId", "designEntNum");
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names.get(i), DataType.StringType);
        }
        DataSetBuilder builder = Algo.create("FormHelper.getEntDsOfRuntime").createDataSetBuilder(new RowMeta(fields));
        for (DynamicObject obj : DataStore.get().loadAll("bos_objecttype")) {
            String number = obj.getString("number");
            String name = obj.getString("name");
            if (searchText == null || number.contains(searchText) || name != null && name.contains(searchText)) {
                builder.append(new Object[]{number, isShowNum ? name + "(" + number + ")" : name, number, number, number});
            }
        }
        return builder.build();
    }

    public static Map<String, String> getEntNumNameMapOfRuntime(String searchText, boolean isShowNum, DataSet ds) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Row row : ds) {
            map.put(row.getString("runtimeEntNum"), row.getString("runtimeEntName"));
        }
        return map;
    }

    /** The designed entities (t_meta_entitydesign) of these numbers: design id and number. */
    public static DataSet getEntDsOfDesign(String appId, boolean isShowNum, boolean includeName, String isTemplate,
                                           Set<String> modelTypes, Set<String> excludeModelTypes, String bizunitId,
                                           Set<String> entNums) {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select fid designEntId, fnumber designEntNum from t_meta_entitydesign where fistemplate = ?");
        params.add(isTemplate);
        for (Object[] in : new Object[][]{{"fmodeltype in", modelTypes}, {"fmodeltype not in", excludeModelTypes}, {"fnumber in", entNums}}) {
            Set<?> values = (Set<?>) in[1];
            if (values != null) {
                StringJoiner marks = new StringJoiner(",", "(", ")");
                values.forEach(v -> marks.add("?"));
                sql.append(" and ").append(in[0]).append(' ').append(values.isEmpty() ? "(null)" : marks.toString());
                params.addAll(values);
            }
        }
        return DB.queryDataSet("FormHelper.getEntDsOfDesign", DBRoute.meta, sql.toString(), params.toArray());
    }

    /** The app of each business object of the store, by number. */
    public static Map<String, String> getEntAppMap() {
        Map<String, String> map = new HashMap<>();
        for (DynamicObject obj : DataStore.get().loadAll("bos_objecttype")) {
            map.put(obj.getString("number"), obj.getString("bizappid_id"));
        }
        return map;
    }

    /** The designed entities (t_meta_entitydesign) by id: number and model type. */
    public static Map<String, Map<String, Object>> getEntDesignInfo(Set<String> entityIds) {
        return designInfo("t_meta_entitydesign", entityIds);
    }

    /** The designed forms (t_meta_formdesign) by id: number and model type. */
    public static Map<String, Map<String, Object>> getFormDesignInfo(Set<String> formIds) {
        return designInfo("t_meta_formdesign", formIds);
    }

    private static Map<String, Map<String, Object>> designInfo(String table, Set<String> ids) {
        Map<String, Map<String, Object>> map = new HashMap<>();
        DB.query(DBRoute.meta, "select fid, fnumber, fmodeltype from " + table, null, rs -> {
            while (rs.next()) {
                if (ids == null || ids.contains(rs.getString(1))) {
                    Map<String, Object> info = new HashMap<>();
                    info.put("number", rs.getString(2));
                    info.put("modeltype", rs.getString(3));
                    map.put(rs.getString(1), info);
                }
            }
            return map;
        });
        return map;
    }

    /** Each form of the business objects of the store: its name and number. */
    public static Map<String, String[]> getAllRuntimeFormName(boolean includeTemplate) {
        Map<String, String[]> map = new HashMap<>();
        for (DynamicObject obj : DataStore.get().loadAll("bos_objecttype")) {
            map.put(obj.getString("number"), new String[]{obj.getString("name"), obj.getString("number")});
        }
        return map;
    }

    public static String getRuntimeFormName2(String formNum) {
        return getRuntimeFormName(formNum);
    }

    /** The names of the business objects permission is checked on, by number. */
    public static Map<String, String> getAllCheckPermObjNumAndNameMap() {
        Map<String, String> map = new HashMap<>();
        for (DynamicObject obj : DataStore.get().loadAll("bos_objecttype")) {
            map.put(obj.getString("number"), obj.getString("name"));
        }
        return map;
    }

    /** The designed entity (t_meta_entitydesign) id of each number. */
    public static Map<String, String> getEntIdByEntNum(List<String> entNums) {
        Map<String, String> map = new HashMap<>();
        DB.query(DBRoute.meta, "select fid, fnumber from t_meta_entitydesign", null, rs -> {
            while (rs.next()) {
                if (entNums.contains(rs.getString(2))) {
                    map.put(rs.getString(2), rs.getString(1));
                }
            }
            return map;
        });
        return map;
    }
}
