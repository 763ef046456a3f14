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
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * The forms and entities: the deployed ones from t_meta_mainentityinfo (fid the entity number,
 * fdentityid its id, fbizappid, fmodeltype, fname), form layouts from t_meta_formdesign (fid,
 * fnumber, fentityid, fbizappid, fname), permission items from t_perm_functionperm; and the stored
 * business objects bos_entityobject (number, its app, the original an extension extends in
 * masterid, its permission items); names of other forms from the form metadata.
 */
public class FormHelper {
    private static List<Row> entities() {
        try (DataSet ds = DB.queryDataSet("FormHelper.entities", DBRoute.meta,
                "select fid, fdentityid, fbizappid, fmodeltype, fname, fistemplate from t_meta_mainentityinfo", null)) {
            List<Row> rows = new ArrayList<>();
            ds.forEach(rows::add);
            return rows;
        }
    }

    private static List<DynamicObject> storedEntities() {
        return DataStore.get().loadAll("bos_entityobject");
    }

    /** The name of the form: its layout's, else its entity's, else its metadata's. */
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
        return meta == null ? null : meta.getName();
    }

    /**
     * App id to the entity numbers published in it: its own and those published to it (t_perm_bizobjapp);
     * of the apps given, or all; of the numbers given where a set is.
     */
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
        try (DataSet ds = DB.queryDataSet("FormHelper.published", DBRoute.permission,
                "select fbizappid, fbizobjid from t_perm_bizobjapp", null)) {
            for (Row r : ds) {
                if ((appIds == null || appIds.contains(r.getString("fbizappid"))) && (nums == null || nums.contains(r.getString("fbizobjid")))) {
                    map.computeIfAbsent(r.getString("fbizappid"), k -> new LinkedHashSet<>()).add(r.getString("fbizobjid"));
                }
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

    /** The business objects with those that extend them. */
    public static Set<String> getOriAndExtEntNumSet(Set<String> entNums) {
        Set<String> all = new LinkedHashSet<>(entNums);
        getEntNum2ExtEntNumSetMap(entNums).values().forEach(all::addAll);
        return all;
    }

    /** Entity number to its permission items (t_perm_functionperm and the stored business objects'). */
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
        return map;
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

    /**
     * A report's fields, those of its filter panel, as rows of field_id, field_name and
     * field_entityNum; where ids are given, only those fields.
     */
    public static List<Map<String, String>> getReportPropertyMapList(String formId, List<String> selectedIds, List<QFilter> filters) {
        List<Map<String, String>> list = new ArrayList<>();
        FormMetadata meta = FormMetadata.get(formId);
        if (meta == null) {
            return list;
        }
        MainEntityType type = meta.getDataType();
        for (String key : meta.getFilters()) {
            IDataEntityProperty p = type.getProperty(key);
            if (p == null || selectedIds != null && !selectedIds.isEmpty() && !selectedIds.contains(key)) {
                continue;
            }
            Map<String, String> map = new LinkedHashMap<>();
            map.put("field_id", key);
            map.put("field_name", p.getDisplayName() == null ? key : p.getDisplayName().getLocaleValue());
            map.put("field_entityNum", p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId()
                    : p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : "");
            list.add(map);
        }
        return list;
    }

    /** The model types whose entities have tables of their own, as an SQL list. */
    public static String getHasPhysicTabModelTypeStr() {
        return "'BillFormModel','BaseFormModel'";
    }

    /** Entity number to name of the deployed entities (t_meta_mainentityinfo, named in t_meta_mainentityinfo_l). */
    public static Map<String, String> getAllEntNumAndNameRuntimeMap() {
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, "select a.fid, coalesce(b.fname, a.fname) from t_meta_mainentityinfo a "
                + "left join t_meta_mainentityinfo_l b on b.fid = a.fid and b.flocaleid = ?",
                new Object[]{kd.bos.context.RequestContext.get().getLang().name()}, rs -> {
                    Map<String, String> map = new java.util.HashMap<>();
                    while (rs.next()) {
                        map.put(rs.getString(1), rs.getString(2));
                    }
                    return map;
                });
    }
}
