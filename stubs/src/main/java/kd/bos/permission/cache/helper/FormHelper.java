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
import java.util.StringJoiner;
import com.alibaba.fastjson.JSONObject;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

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

    /** The business objects with those that extend them. */
    public static Set<String> getOriAndExtEntNumSet(Set<String> entNums) {
        Set<String> all = new LinkedHashSet<>(entNums);
        getEntNum2ExtEntNumSetMap(entNums).values().forEach(all::addAll);
        return all;
    }

    /**
     * Any call passing a Set, such as the one in getOriAndExtEntNumSet, resolves to this overload.
     * In this stub it gives each number an empty set and reads no store, unlike the Collection
     * overload further down, which collects the extending objects. As a result,
     * getOriAndExtEntNumSet and getIgnoreRefEntNumSet return just the numbers they were given.
     */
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

    /**
     * Entity number to its permission items (t_perm_functionperm, the stored business objects', those
     * its operations' metadata name in "permission", and those granted through roles).
     */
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
        // the items its operations' metadata name in "permission"
        for (String entNum : entNums) {
            FormMetadata meta = FormMetadata.get(entNum);
            Object ops = meta == null ? null : meta.getValue("operations");
            if (ops instanceof JSONObject) {
                for (Object op : ((JSONObject) ops).values()) {
                    String item = ((JSONObject) op).getString("permission");
                    if (item != null) {
                        map.computeIfAbsent(entNum, k -> new LinkedHashSet<>()).add(item);
                    }
                }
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
            Set<String> numbers = new HashSet<>();
            for (Row r : ds) {
                rows.add(r);
                numbers.add(r.getString("fid"));
            }
            rows.addAll(storeEntities(numbers));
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
        // includeTemplate is not read in this stub, so the result is the same for both values.
        Map<String, String[]> map = new LinkedHashMap<>();
        for (Row r : forms()) {
            map.put(r.getString("fnumber"), new String[]{r.getString("fname"), r.getString("fid")});
        }
        for (DynamicObject obj : DataStore.get().loadAll("bos_objecttype")) {
            map.putIfAbsent(obj.getString("number"), new String[]{obj.getString("name"), obj.getString("number")});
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
                v.put("runtimeEntNum", r.getString("fid"));
                v.put("designEntId", r.getString("fdentityid"));
                v.put("designEntNum", r.getString("fid"));
                rows.add(ListDataSet.row(v));
            }
        }
        return new ListDataSet(Arrays.asList("runtimeEntId", "runtimeEntName", "runtimeEntNum", "designEntId", "designEntNum"), rows);
    }

    /** Entity number to name of the data set's rows. */
    public static Map<String, String> getEntNumNameMapOfRuntime(String searchText, boolean isShowNum, DataSet entDs) {
        // searchText and isShowNum are not read in this stub; the map holds every row of entDs.
        // The try-with-resources closes entDs when the loop ends, so the caller cannot iterate it
        // again.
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
        // isShowNum and includeTemplate are not read in this stub, and rows are filtered by the
        // template flag only through isTemplate. A literal null passed as the seventh argument
        // selects this overload rather than the one taking Object bizunitId, because Java prefers
        // the more specific Set parameter.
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
        // localeId is not read in this stub, so names come from the fname column as stored.
        // getAllEntNumAndNameRuntimeMap, by contrast, looks up the request's language.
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

    /** Entity number to the numbers of the business objects extending it (stored ones naming it in "masterid"). */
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
        for (DynamicObject obj : DataStore.get().loadAll("bos_objecttype")) {
            String master = obj.getString("masterid");
            String number = obj.getString("number");
            if (master != null && entNums.contains(master) && !master.equals(number)) {
                map.get(master).add(number);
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

    /**
     * The business objects of the store (bos_objecttype: number, name, bizappid) not among the numbers given,
     * with their design id, model type and template flag from t_meta_entitydesign where it holds them.
     */
    private static List<Row> storeEntities(Set<String> numbers) {
        Map<String, Object[]> design = new HashMap<>();
        DB.query(DBRoute.meta, "select fid, fnumber, fmodeltype, fistemplate from t_meta_entitydesign", null, rs -> {
            while (rs.next()) {
                design.put(rs.getString(2), new Object[]{rs.getString(1), rs.getString(3), rs.getString(4)});
            }
            return null;
        });
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : DataStore.get().loadAll("bos_objecttype")) {
            String number = obj.getString("number");
            if (numbers.contains(number)) {
                continue;
            }
            Object[] d = design.getOrDefault(number, new Object[]{number, null, "0"});
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("fid", number);
            v.put("fdentityid", d[0]);
            v.put("fbizappid", obj.getString("bizappid_id"));
            v.put("fmodeltype", d[1]);
            v.put("fname", obj.getString("name"));
            v.put("fistemplate", d[2]);
            rows.add(ListDataSet.row(v));
        }
        return rows;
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

    /** The designed entities (t_meta_entitydesign) of these numbers, of a business unit: design id and number. */
    public static DataSet getEntDsOfDesign(String appId, boolean isShowNum, boolean includeName, String isTemplate,
                                           Set<String> modelTypes, Set<String> excludeModelTypes, Object bizunitId,
                                           Set<String> entNums) {
        // appId, isShowNum, includeName and bizunitId are not read in this stub; only the template
        // flag, model types and numbers shape the query.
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

    /** The caption of the entity's field (with the field key where asked); null where the entity has no such field. */
    public static String getEntityFieldName(String entityNum, String fieldKey, boolean withKey) {
        kd.bos.entity.MainEntityType type = EntityMetadataCache.getDataEntityType(entityNum);
        kd.bos.dataentity.metadata.IDataEntityProperty p = type == null ? null : type.getProperty(fieldKey);
        if (p == null) {
            return null;
        }
        String caption = p.getDisplayName() == null ? fieldKey : p.getDisplayName().getLocaleValue();
        return withKey ? caption + "(" + fieldKey + ")" : caption;
    }

    /** Each field of the entity and its entries: key to caption. */
    public static Map<String, Object> getAllFieldsMultiEnt(String entityNum, boolean includeEntry) {
        // includeEntry is not read in this stub, so the result is the same for both values.
        Map<String, Object> map = new HashMap<>();
        kd.bos.entity.MainEntityType type = EntityMetadataCache.getDataEntityType(entityNum);
        if (type != null) {
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
                map.put(p.getName(), p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue());
            }
        }
        return map;
    }

    /** The model types of the published entities (t_meta_mainentityinfo). */
    public static Set<String> getDistinctModelTypeSet() {
        Set<String> types = new java.util.LinkedHashSet<>();
        for (Row r : entities()) {
            types.add(r.getString("fmodeltype"));
        }
        return types;
    }

    /** The field types the model types offer (their elements of kd.bos.metadata.entity): class name to item. */
    public static Map<String, kd.bos.entity.ValueMapItem> getValueMapItemMap(String modelType) {
        Map<String, kd.bos.entity.ValueMapItem> map = new java.util.LinkedHashMap<>();
        for (String type : modelType == null ? getDistinctModelTypeSet() : java.util.Collections.singleton(modelType)) {
            if (type == null) {
                continue;
            }
            kd.bos.metadata.domainmodel.DomainModelType.getDomainModelType(type, false).getElementTypes().values().forEach(e -> {
                if (e.getClassName() != null && e.getClassName().startsWith("kd.bos.metadata.entity")) {
                    map.putIfAbsent(e.getClassName(), new kd.bos.entity.ValueMapItem(e.getClassName(), e.getName()));
                }
            });
        }
        return map;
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

    /** Each form given to its original form's entity; the stand-in's forms extend none, so each is its own. */
    public static Map<String, String> getFormOriEntNumMap(Set<String> formNums) {
        Map<String, String> map = new HashMap<>();
        for (String formNum : formNums) {
            map.put(formNum, formNum);
        }
        return map;
    }

    /** Entity number to name of every entity (the stand-in keeps one name, whatever the language). */
    public static Map<String, String> getAllEntityNameMap(String langStr) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Row r : entities()) {
            map.put(r.getString("fid"), r.getString("fname"));
        }
        return map;
    }
}
