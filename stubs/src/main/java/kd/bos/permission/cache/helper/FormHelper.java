/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.FormMetadata;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.Row;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import java.util.LinkedHashSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/** Forms and entities, from the metadata and the role permissions stored (t_perm_rolepermdetial). */
public class FormHelper {

    public static String getRuntimeFormName(String formNum) {
        for (Row r : forms()) {
            if (formNum.equals(r.getString("fnumber"))) {
                return r.getString("fname");
            }
        }
        String name = getRuntimeFormName2(formNum);
        if (name != null) {
            return name;
        }
        FormMetadata meta = FormMetadata.get(formNum);
        return meta == null ? formNum : meta.getName();
    }

    public static String getEntNum(String formNum) {
        FormMetadata meta = FormMetadata.get(formNum);
        return meta == null ? formNum : meta.getEntityId();
    }

    /** The business objects with those that extend them. */
    public static Set<String> getOriAndExtEntNumSet(Set<String> entNums) {
        Set<String> all = new LinkedHashSet<>(entNums);
        getEntNum2ExtEntNumSetMap(entNums).values().forEach(all::addAll);
        return all;
    }

    public static Map<String, Set<String>> getEntNum2ExtEntNumSetMap(Set<String> entNums) {
        Map<String, Set<String>> map = new HashMap<>();
        for (String entNum : entNums) {
            map.put(entNum, new HashSet<>());
        }
        return map;
    }

    /** The entities of apps that carry permissions: those with stored permission details. */
    public static Map<String, Set<String>> getPublishAppEntSetMap(Set<String> appIds, Set<String> entNums) {
        Map<String, Set<String>> map = new HashMap<>();
        for (String appId : appIds) {
            Set<String> ents = DB.query(DBRoute.permission,
                    "select distinct fentitytypeid from t_perm_rolepermdetial where fbizappid = ?", new Object[]{appId}, rs -> {
                        Set<String> set = new HashSet<>();
                        while (rs.next()) {
                            set.add(rs.getString(1));
                        }
                        return set;
                    });
            if (entNums != null) {
                ents.retainAll(entNums);
            }
            map.put(appId, ents);
        }
        return map;
    }

    /** Entity number to its permission items (t_perm_functionperm, the stored business objects', and those granted through roles). */
    public static Map<String, Set<String>> getEntPermItemIdSetMap(Set<String> entNums) {
        Map<String, Set<String>> map = new LinkedHashMap<>();
        try (DataSet ds = DB.queryDataSet("FormHelper.permItems", DBRoute.permission,
                "select fentitytypeid, fpermitemid from t_perm_functionperm", null)) {
            for (Row r : ds) {
                if (entNums.contains(r.getString("fentitytypeid"))) {
                    map.computeIfAbsent(r.getString("fentitytypeid"), k -> new LinkedHashSet<>()).add(r.getString("fpermitemid"));
                }
            }
        }
        for (DynamicObject e : storedEntities()) {
            String items = e.getString("permitems");
            if (entNums.contains(e.getString("number")) && items != null) {
                map.computeIfAbsent(e.getString("number"), k -> new LinkedHashSet<>()).addAll(Arrays.asList(items.split(",")));
            }
        }
        // and the items granted on the entity through roles
        for (String entNum : entNums) {
            DB.query(DBRoute.permission, "select distinct fpermitemid from t_perm_rolepermdetial where fentitytypeid = ?",
                    new Object[]{entNum}, rs -> {
                        Set<String> items = map.computeIfAbsent(entNum, k -> new LinkedHashSet<>());
                        while (rs.next()) {
                            items.add(rs.getString(1));
                        }
                        return null;
                    });
        }
        return map;
    }
    private static List<Row> entities() {
        try (DataSet ds = DB.queryDataSet("FormHelper.entities", DBRoute.meta,
                "select fid, fdentityid, fbizappid, fmodeltype, fname, fistemplate from t_meta_mainentityinfo", null)) {
            List<Row> rows = new ArrayList<>();
            ds.forEach(rows::add);
            return rows;
        }
    }

    private static List<Row> forms() {
        try (DataSet ds = DB.queryDataSet("FormHelper.forms", DBRoute.meta,
                "select fid, fnumber, fentityid, fbizappid, fmodeltype, fname from t_meta_formdesign", null)) {
            List<Row> rows = new ArrayList<>();
            ds.forEach(rows::add);
            return rows;
        }
    }

    /** Entity id to the apps it belongs to. */
    public static Map<String, Set<String>> getEntAppMap() {
        Map<String, Set<String>> map = new HashMap<>();
        for (Row r : entities()) {
            map.computeIfAbsent(r.getString("fdentityid"), k -> new HashSet<>()).add(r.getString("fbizappid"));
        }
        return map;
    }

    /** Entity id to {id, number, name, modeltype} of the entities (of the numbers given, or all). */
    public static Map<String, Map<String, Object>> getEntDesignInfo(Set<String> entNums) {
        Map<String, Map<String, Object>> map = new HashMap<>();
        for (Row r : entities()) {
            if (entNums == null || entNums.contains(r.getString("fid"))) {
                Map<String, Object> info = new HashMap<>();
                info.put("id", r.getString("fdentityid"));
                info.put("number", r.getString("fid"));
                info.put("name", r.getString("fname"));
                info.put("modeltype", r.getString("fmodeltype"));
                map.put(r.getString("fdentityid"), info);
            }
        }
        return map;
    }

    /** Form layout id to {id, number, name, modeltype} of the layouts (of the numbers given, or all). */
    public static Map<String, Map<String, Object>> getFormDesignInfo(Set<String> formNums) {
        Map<String, Map<String, Object>> map = new HashMap<>();
        for (Row r : forms()) {
            if (formNums == null || formNums.contains(r.getString("fnumber"))) {
                Map<String, Object> info = new HashMap<>();
                info.put("id", r.getString("fid"));
                info.put("number", r.getString("fnumber"));
                info.put("name", r.getString("fname"));
                info.put("modeltype", r.getString("fmodeltype"));
                map.put(r.getString("fid"), info);
            }
        }
        return map;
    }

    /** Form number to {name, id} of every form layout. */
    public static Map<String, String[]> getAllRuntimeFormName(boolean includeTemplate) {
        Map<String, String[]> map = new LinkedHashMap<>();
        for (Row r : forms()) {
            map.put(r.getString("fnumber"), new String[]{r.getString("fname"), r.getString("fid")});
        }
        return map;
    }

    /** The entities whose number (or name) holds the text: runtimeEntId (number), runtimeEntName. */
    public static DataSet getEntDsOfRuntime(String searchText, boolean isShowNum) {
        List<Row> rows = new ArrayList<>();
        for (Row r : entities()) {
            String text = isShowNum ? r.getString("fid") : r.getString("fname");
            if (searchText == null || (text != null && text.contains(searchText))) {
                Map<String, Object> v = new LinkedHashMap<>();
                v.put("runtimeEntId", r.getString("fid"));
                v.put("runtimeEntName", r.getString("fname"));
                rows.add(ListDataSet.row(v));
            }
        }
        return new ListDataSet(Arrays.asList("runtimeEntId", "runtimeEntName"), rows);
    }

    /** Entity number to name of the data set's rows. */
    public static Map<String, String> getEntNumNameMapOfRuntime(String searchText, boolean isShowNum, DataSet entDs) {
        Map<String, String> map = new LinkedHashMap<>();
        try (DataSet ds = entDs) {
            for (Row r : ds) {
                map.put(r.getString("runtimeEntId"), r.getString("runtimeEntName"));
            }
        }
        return map;
    }

    /** The entities of the numbers given, but those of the model types left out: designEntId, designEntNum. */
    public static DataSet getEntDsOfDesign(String appId, boolean isShowNum, boolean includeTemplate, String isTemplate,
                                           Set<String> modelTypes, Set<String> excludeModelTypes, Set<String> entIds,
                                           Set<String> entNums) {
        List<Row> rows = new ArrayList<>();
        for (Row r : entities()) {
            if ((appId == null || appId.equals(r.getString("fbizappid")))
                    && (isTemplate == null || isTemplate.equals(r.getString("fistemplate")))
                    && (modelTypes == null || modelTypes.contains(r.getString("fmodeltype")))
                    && (excludeModelTypes == null || !excludeModelTypes.contains(r.getString("fmodeltype")))
                    && (entIds == null || entIds.contains(r.getString("fdentityid")))
                    && (entNums == null || entNums.contains(r.getString("fid")))) {
                Map<String, Object> v = new LinkedHashMap<>();
                v.put("designEntId", r.getString("fdentityid"));
                v.put("designEntNum", r.getString("fid"));
                rows.add(ListDataSet.row(v));
            }
        }
        return new ListDataSet(Arrays.asList("designEntId", "designEntNum"), rows);
    }

    /** Entity number to name of the entities that check permissions. */
    public static Map<String, String> getAllCheckPermObjNumAndNameMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (Row r : entities()) {
            map.put(r.getString("fid"), r.getString("fname"));
        }
        return map;
    }

    /** The name of the entity of the number. */
    public static String getRuntimeFormName2(String entityNum) {
        for (Row r : entities()) {
            if (entityNum.equals(r.getString("fid"))) {
                return r.getString("fname");
            }
        }
        return null;
    }

    public static Map<String, String> getEntIdByEntNum(List<String> entNums) {
        Map<String, String> map = new HashMap<>();
        for (Row r : entities()) {
            if (entNums.contains(r.getString("fid"))) {
                map.put(r.getString("fid"), r.getString("fdentityid"));
            }
        }
        return map;
    }

    public static Map<String, String> getEntityNameMap(List<String> entNums, String localeId) {
        Map<String, String> map = new HashMap<>();
        for (Row r : entities()) {
            if (entNums.contains(r.getString("fid"))) {
                map.put(r.getString("fid"), r.getString("fname"));
            }
        }
        return map;
    }

    /** The properties of a report's entity, as the field list of any entity gives them. */
    public static List<Map<String, String>> getReportPropertyMapList(String entityNum, List<String> selectedIds, List<kd.bos.orm.query.QFilter> filters) {
        return new kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery().parseProperty(
                EntityMetadataCache.getDataEntityType(entityNum), selectedIds, null, null, filters);
    }

    /** App id to the entity numbers published in it (of the apps given, or all; of the numbers given where a set is). */
    @SuppressWarnings("unchecked")
    public static Map<String, Set<String>> getPublishAppEntSetMap(Set<String> appIds, Object entNums) {
        Set<String> nums = entNums instanceof Set ? (Set<String>) entNums : null;
        Map<String, Set<String>> map = new LinkedHashMap<>();
        for (Row r : entities()) {
            if ((appIds == null || appIds.contains(r.getString("fbizappid"))) && (nums == null || nums.contains(r.getString("fid")))) {
                map.computeIfAbsent(r.getString("fbizappid"), k -> new LinkedHashSet<>()).add(r.getString("fid"));
            }
        }
        for (DynamicObject e : storedEntities()) {
            String app = e.getString("bizappid");
            if ((appIds == null || appIds.contains(app)) && (nums == null || nums.contains(e.getString("number")))) {
                map.computeIfAbsent(app, k -> new LinkedHashSet<>()).add(e.getString("number"));
            }
        }
        return map;
    }

    /** Entity number to the numbers of the business objects extending it. */
    public static Map<String, Set<String>> getEntNum2ExtEntNumSetMap(Collection<String> entNums) {
        Map<String, Set<String>> map = new LinkedHashMap<>();
        for (String n : entNums) {
            map.put(n, new LinkedHashSet<>());
        }
        for (DynamicObject e : storedEntities()) {
            String master = e.getString("masterid");
            if (master != null && entNums.contains(master)) {
                map.get(master).add(e.getString("number"));
            }
        }
        return map;
    }

    private static List<DynamicObject> storedEntities() {
        return DataStore.get().loadAll("bos_entityobject");
    }

    /** The forms with those that extend them. */
    public static Set<String> getIgnoreRefEntNumSet(String... formNums) {
        return getOriAndExtEntNumSet(new LinkedHashSet<>(Arrays.asList(formNums)));
    }

    /** The stored business objects whose id, number or name (the field given) is one of the values, by that value. */
    public static Map<String, Set<kd.bos.permission.model.perm.Entity>> getEntMap(Set<String> values, String field) {
        Map<String, Set<kd.bos.permission.model.perm.Entity>> map = new LinkedHashMap<>();
        for (DynamicObject e : storedEntities()) {
            if (values.contains(e.getString(field))) {
                map.computeIfAbsent(e.getString(field), k -> new LinkedHashSet<>()).add(new kd.bos.permission.model.perm.Entity(
                        e.getString("id"), e.getString("number"), e.getString("name"), e.getString("bizappid")));
            }
        }
        return map;
    }
}
