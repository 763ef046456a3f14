/*
 * Stand-in for the form platform's ORM storage, which cannot be had here: an in-memory store of
 * dynamic objects per entity, filled from JSON data files, queried with QFilter.
 */
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.FormMetadata;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import java.util.HashMap;
import java.util.IdentityHashMap;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.FormMetadata;

public class DataStore {
    private static final DataStore INSTANCE = new DataStore();

    private final Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(1_000_000L);

    public static DataStore get() {
        return INSTANCE;
    }

    public synchronized void clear() {
        tables.clear();
    }

    public long genLongId() {
        return ids.incrementAndGet();
    }

    public synchronized List<String> getEntities() {
        return new ArrayList<>(tables.keySet());
    }

    /** A fresh copy of the stored object, or null. */
    public synchronized DynamicObject load(String entity, Object pk) {
        String store = storeOf(entity);
        pull(store);
        Map<Object, DynamicObject> table = tables.get(store);
        if (table == null || pk == null) {
            return null;
        }
        DynamicObject stored = table.get(key(pk));
        return stored == null ? null : copy(stored, true);
    }

    public synchronized List<DynamicObject> loadAll(String entity) {
        String store = storeOf(entity);
        pull(store);
        List<DynamicObject> list = new ArrayList<>();
        Map<Object, DynamicObject> table = tables.get(store);
        if (table != null) {
            for (DynamicObject o : table.values()) {
                list.add(copy(o, true));
            }
        }
        return list;
    }

    public synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : loadAll(entity)) {
            if (matches(o, filters)) {
                list.add(o);
            }
        }
        return list;
    }

    public static boolean matches(DynamicObject o, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(o)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Stores the object; a new one, and its new entry rows, get an id. */
    public synchronized void save(DynamicObject obj) {
        Object pk = key(obj.getPkValue() == null ? "" : obj.getPkValue());
        if ("".equals(pk) || Long.valueOf(0L).equals(pk)) {
            obj.set("id", genLongId());
        } else if (pk instanceof Long) {
            bump((Long) pk);
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                int seq = 0;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (row.getLong("id") == 0L) {
                        row.set("id", genLongId());
                    }
                    if (row.getDynamicObjectType().getProperty("seq") != null) {
                        row.set("seq", ++seq);
                    }
                }
            }
        }
        tables.computeIfAbsent(obj.getDynamicObjectType().getName(), k -> new LinkedHashMap<>())
                .put(key(obj.getPkValue()), copy(obj, false));
        push(obj);
        pushEntries(obj);
        obj.getDataEntityState().setFromDatabase(true);
    }

    public synchronized boolean delete(String entity, Object pk) {
        String store = storeOf(entity);
        String dbTable = tableOf(store);
        if (dbTable != null) {
            DB.execute(DBRoute.base, "DELETE FROM " + dbTable + " WHERE " + FormMetadata.get(store).getColumn("id") + " = ?",
                    new Object[]{key(pk)});
            if (!columnsOf(store, dbTable + "_l").isEmpty()) {
                DB.execute(DBRoute.base, "DELETE FROM " + dbTable + "_l WHERE fid = ?", new Object[]{String.valueOf(key(pk))});
            }
        }
        entryTables(entity).forEach((entry, spec) -> DB.execute(DBRoute.base, "DELETE FROM " + spec.getString("table")
                + " WHERE " + spec.getString("parent") + " = ?", new Object[]{String.valueOf(key(pk))}));
        Map<Object, DynamicObject> table = tables.get(store);
        return table != null && table.remove(key(pk)) != null;
    }

    private void bump(long id) {
        ids.accumulateAndGet(id, Math::max);
    }

    private static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String s = String.valueOf(pk).trim();
        return s.matches("-?\\d+") ? (Object) Long.valueOf(s) : s;
    }

    /** Copies an object; references are kept as keys, to be loaded when read. */
    private static DynamicObject copy(DynamicObject src, boolean fromDatabase) {
        DynamicObject dst = new DynamicObject(src.getDynamicObjectType());
        for (IDataEntityProperty p : src.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = dst.getDynamicObjectCollection(name);
                for (DynamicObject row : src.getDynamicObjectCollection(name)) {
                    rows.add(copy(row, fromDatabase));
                }
            } else {
                Object raw = src.getRaw(name);
                if (raw instanceof DynamicObject) {
                    raw = ((DynamicObject) raw).getPkValue();
                }
                if (raw != null) {
                    dst.set(name, raw);
                }
            }
        }
        dst.getDataEntityState().setFromDatabase(fromDatabase);
        return dst;
    }

    /** Reads a data file {"entity": [{"field": value, "entry": [{...}]}]} into the store. */
    public void importJson(String text) {
        JSONObject json = JSON.parseObject(text, Feature.OrderedField);
        for (String entity : json.keySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            if (type == null) {
                throw new IllegalArgumentException("no metadata for entity " + entity);
            }
            for (Object row : json.getJSONArray(entity)) {
                save(fill(new DynamicObject(type), (JSONObject) row));
            }
        }
    }

    private static DynamicObject fill(DynamicObject obj, JSONObject row) {
        for (String name : row.keySet()) {
            IDataEntityProperty p = obj.getDynamicObjectType().getProperty(name);
            Object v = row.get(name);
            if (p instanceof MulBasedataProp) {
                DynamicObjectCollection col = obj.getDynamicObjectCollection(name);
                for (Object pk : (JSONArray) v) {
                    col.addNew().set("fbasedataid", pk);
                }
            } else if (p instanceof EntryProp) {
                DynamicObjectCollection col = obj.getDynamicObjectCollection(name);
                for (Object r : (JSONArray) v) {
                    DynamicObject entryRow = new DynamicObject(col.getDynamicObjectType());
                    col.add(fill(entryRow, (JSONObject) r));
                }
            } else {
                obj.set(name, v);
            }
        }
        return obj;
    }

    /**
     * The rows a query returns: the selected fields under the names asked for ("a.b as c" renames),
     * one row per entry row where an entry field is selected. References come back as keys, or as
     * objects where refsAsObjects is set (as a list shows them).
     */
    public List<DynamicObject> queryRows(String entity, String selectFields, QFilter[] filters, String orderBy,
                                         int top, boolean refsAsObjects) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> fields = new ArrayList<>();
        String entry = null;
        for (String f : selectFields.split(",")) {
            f = f.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] parts = f.split("(?i)\\s+(as\\s+)?");
            String path = parts[0].trim();
            fields.add(new String[]{path, parts.length > 1 ? parts[1].trim() : path});
            IDataEntityProperty head = type.getProperty(path.split("\\.")[0]);
            if (head instanceof EntryProp && !(head instanceof MulBasedataProp) && path.contains(".")) {
                entry = head.getName();
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] f : fields) {
            IDataEntityProperty p = QFilter.resolve(type, f[0]);
            DynamicProperty rp;
            if (refsAsObjects && p instanceof BasedataProp) {
                BasedataProp bp = new BasedataProp();
                bp.setBaseEntityId(((BasedataProp) p).getBaseEntityId());
                rp = bp;
            } else {
                rp = new DynamicSimpleProperty();
            }
            rp.setName(f[1]);
            rowType.addProperty(rp);
        }
        List<DynamicObject> rows = new ArrayList<>();
        Map<DynamicObject, Map<String, Object>> orderValues = new IdentityHashMap<>();
        for (DynamicObject obj : query(entity, filters)) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(obj.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(rowType);
                for (String[] f : fields) {
                    List<Object> vs = QFilter.values(obj, f[0], entry, entryRow);
                    Object v = vs.isEmpty() ? null : vs.get(0);
                    if (v instanceof DynamicObject) {
                        v = ((DynamicObject) v).getPkValue();
                    }
                    row.set(f[1], v);
                }
                if (orderBy != null) {
                    Map<String, Object> ov = new HashMap<>();
                    for (String o : orderBy.split(",")) {
                        String field = o.trim().split("\\s+")[0];
                        if (!field.isEmpty() && rowType.getProperty(field) == null) {
                            List<Object> vs = QFilter.values(obj, field, entry, entryRow);
                            ov.put(field, vs.isEmpty() ? null : vs.get(0));
                        }
                    }
                    orderValues.put(row, ov);
                }
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> cmp = null;
            for (String o : orderBy.split(",")) {
                String[] parts = o.trim().split("\\s+");
                Comparator<DynamicObject> c = (a, b) -> compare(orderValue(a, parts[0], orderValues),
                        orderValue(b, parts[0], orderValues));
                if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                    c = c.reversed();
                }
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            rows.sort(cmp);
        }
        return top > 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v instanceof Number ? new BigDecimal(v.toString()) : v;
    }

    /** A row's value to order by: a selected field, or one kept aside for ordering only. */
    private static Object orderValue(DynamicObject row, String field, Map<DynamicObject, Map<String, Object>> orderValues) {
        return row.containsProperty(field) ? row.get(field) : orderValues.get(row).get(field);
    }

    /** The store of an entity; a form over an entity (a layout) keeps its data in the entity's. */
    private static String storeOf(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return type == null ? entity : type.getName();
    }

    /** The database table an entity is kept in ("table" in its metadata), or null for the store alone. */
    private static String tableOf(String entity) {
        FormMetadata meta = FormMetadata.get(entity);
        return meta == null ? null : meta.getTable();
    }

    /** The table's columns that hold the entity's header fields (of a "_l" table, its names): field name to column. */
    private static Map<String, String> columnsOf(String entity, String table) {
        List<String> present = DB.query(DBRoute.base, "SELECT column_name FROM information_schema.columns "
                + "WHERE LOWER(table_name) = ?", new Object[]{table.toLowerCase()}, rs -> {
                    List<String> names = new ArrayList<>();
                    while (rs.next()) {
                        names.add(rs.getString(1).toLowerCase());
                    }
                    return names;
                });
        Map<String, String> columns = new LinkedHashMap<>();
        FormMetadata meta = FormMetadata.get(entity);
        for (IDataEntityProperty p : meta.getDataType().getProperties()) {
            String column = meta.getColumn(p.getName());
            if (!(p instanceof EntryProp) && present.contains(column)
                    && (!table.toLowerCase().endsWith("_l") || p instanceof kd.bos.entity.property.MuliLangTextProp)) {
                columns.put(p.getName(), column);
            }
        }
        return columns;
    }

    /** A table-kept entity: the stored objects take the table's rows, which the SQL of the code may have changed, in the order they were stored. */
    private void pull(String entity) {
        String table = tableOf(entity);
        if (table == null) {
            return;
        }
        Map<String, String> columns = columnsOf(entity, table);
        MainEntityType type = FormMetadata.get(entity).getDataType();
        Map<Object, DynamicObject> old = tables.getOrDefault(entity, new LinkedHashMap<>());
        Map<Object, DynamicObject> now = new LinkedHashMap<>();
        String keyColumn = FormMetadata.get(entity).getColumn("id");
        DB.query(DBRoute.base, "SELECT * FROM " + table + " ORDER BY " + keyColumn, null, rs -> {
            while (rs.next()) {
                Object pk = key(rs.getObject(keyColumn));
                DynamicObject obj = old.containsKey(pk) ? old.get(pk) : new DynamicObject(type);
                columns.forEach((field, column) -> {
                    try {
                        obj.set(field, value(rs, column));
                    } catch (java.sql.SQLException e) {
                        throw new IllegalStateException(e);
                    }
                });
                now.put(pk, obj);
            }
            return null;
        });
        Map<String, String> names = columnsOf(entity, table + "_l");
        if (!names.isEmpty()) {
            DB.query(DBRoute.base, "SELECT * FROM " + table + "_l WHERE flocaleid = ?",
                    new Object[]{kd.bos.lang.Lang.get().name()}, rs -> {
                        while (rs.next()) {
                            DynamicObject obj = now.get(key(rs.getObject("fid")));
                            for (Map.Entry<String, String> name : names.entrySet()) {
                                if (obj != null && rs.getString(name.getValue()) != null) {
                                    obj.set(name.getKey(), rs.getString(name.getValue()));
                                }
                            }
                        }
                        return null;
                    });
        }
        entryTables(entity).forEach((entry, spec) -> pullEntries(now, entry, spec));
        Map<Object, DynamicObject> ordered = new LinkedHashMap<>();
        old.keySet().stream().filter(now::containsKey).forEach(pk -> ordered.put(pk, now.get(pk)));
        now.forEach(ordered::putIfAbsent);
        tables.put(entity, ordered);
    }

    /** A column's value, a CLOB's as text. */
    private static Object value(java.sql.ResultSet rs, String column) throws java.sql.SQLException {
        Object v = rs.getObject(column);
        return v instanceof java.sql.Clob ? ((java.sql.Clob) v).getSubString(1, (int) ((java.sql.Clob) v).length()) : v;
    }

    /** A table-kept entry: each object's rows are its table's rows, the stored row of a key kept with its other fields. */
    private static void pullEntries(Map<Object, DynamicObject> objects, String entry, JSONObject spec) {
        Map<Object, List<DynamicObject>> rows = new HashMap<>();
        JSONObject fields = spec.getJSONObject("fields");
        DB.query(DBRoute.base, "SELECT * FROM " + spec.getString("table") + " ORDER BY fentryid", null, rs -> {
            while (rs.next()) {
                DynamicObject obj = objects.get(key(rs.getObject(spec.getString("parent"))));
                if (obj == null) {
                    continue;
                }
                Object entryId = key(rs.getObject("fentryid"));
                DynamicObject row = obj.getDynamicObjectCollection(entry).stream()
                        .filter(r -> entryId.equals(key(r.getPkValue()))).findFirst()
                        .orElseGet(() -> new DynamicObject(obj.getDynamicObjectCollection(entry).getDynamicObjectType()));
                row.set("id", entryId);
                for (String field : fields.keySet()) {
                    Object fieldSpec = fields.get(field);
                    if (fieldSpec instanceof JSONObject && ((JSONObject) fieldSpec).getString("column") != null) {
                        row.set(field, value(rs, ((JSONObject) fieldSpec).getString("column")));
                    }
                }
                rows.computeIfAbsent(key(obj.getPkValue()), k -> new ArrayList<>()).add(row);
            }
            return null;
        });
        objects.forEach((pk, obj) -> {
            DynamicObjectCollection col = obj.getDynamicObjectCollection(entry);
            col.clear();
            col.addAll(rows.getOrDefault(pk, new ArrayList<>()));
        });
    }

    /** A table-kept entity: the saved object's header fields are written to its row. */
    private static void push(DynamicObject obj) {
        String entity = obj.getDynamicObjectType().getName();
        String table = tableOf(entity);
        if (table == null) {
            return;
        }
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        columnsOf(entity, table).forEach((field, column) -> {
            Object v = obj.getDynamicObjectType().getProperty(field) instanceof BasedataProp ? obj.getRaw(field) : obj.get(field);
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            } else if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            } else if (v instanceof java.util.Date) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            }
            if (v != null) {
                names.add(column);
                values.add(v);
            }
        });
        String marks = String.join(", ", java.util.Collections.nCopies(names.size(), "?"));
        DB.execute(DBRoute.base, "MERGE INTO " + table + " (" + String.join(", ", names) + ") KEY (" + FormMetadata.get(entity).getColumn("id") + ") VALUES ("
                + marks + ")", values.toArray());
        Map<String, String> localeNames = columnsOf(entity, table + "_l");
        if (!localeNames.isEmpty()) {
            String pk = String.valueOf(key(obj.getPkValue()));
            String lang = kd.bos.lang.Lang.get().name();
            DB.execute(DBRoute.base, "DELETE FROM " + table + "_l WHERE fid = ? AND flocaleid = ?", new Object[]{pk, lang});
            List<Object> localeValues = new ArrayList<>(List.of(pk, lang));
            localeNames.keySet().forEach(field -> localeValues.add(obj.get(field) instanceof ILocaleString
                    ? ((ILocaleString) obj.get(field)).getLocaleValue() : obj.get(field)));
            DB.execute(DBRoute.base, "INSERT INTO " + table + "_l (fid, flocaleid, " + String.join(", ", localeNames.values())
                    + ") VALUES (?, ?" + ", ?".repeat(localeNames.size()) + ")", localeValues.toArray());
        }
    }

    /** The entries of an entity kept in a table of their own (their "table", and "parent": the column of the object's key). */
    private static Map<String, JSONObject> entryTables(String entity) {
        Map<String, JSONObject> specs = new LinkedHashMap<>();
        FormMetadata meta = FormMetadata.get(entity);
        Object entries = meta == null ? null : meta.getValue("entries");
        if (entries instanceof JSONObject) {
            ((JSONObject) entries).forEach((key, spec) -> {
                if (spec instanceof JSONObject && ((JSONObject) spec).getString("table") != null) {
                    specs.put(key, (JSONObject) spec);
                }
            });
        }
        return specs;
    }

    /**
     * The rows of the saved object's table-kept entries replace those of its key in their tables: the
     * object's key in the "parent" column, the row's in fentryid, a field's value in its "column".
     */
    private static void pushEntries(DynamicObject obj) {
        entryTables(obj.getDynamicObjectType().getName()).forEach((entry, spec) -> {
            String table = spec.getString("table");
            String parent = spec.getString("parent");
            String pk = String.valueOf(key(obj.getPkValue()));
            DB.execute(DBRoute.base, "DELETE FROM " + table + " WHERE " + parent + " = ?", new Object[]{pk});
            JSONObject fields = spec.getJSONObject("fields");
            for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
                List<String> names = new ArrayList<>(List.of(parent, "fentryid"));
                List<Object> values = new ArrayList<>(List.of(pk, row.getPkValue()));
                fields.forEach((field, fieldSpec) -> {
                    if (fieldSpec instanceof JSONObject && ((JSONObject) fieldSpec).getString("column") != null) {
                        Object v = row.getDynamicObjectType().getProperty(field) instanceof BasedataProp ? row.getRaw(field) : row.get(field);
                        names.add(((JSONObject) fieldSpec).getString("column"));
                        values.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
                                : v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v);
                    }
                });
                DB.execute(DBRoute.base, "INSERT INTO " + table + " (" + String.join(", ", names) + ") VALUES ("
                        + String.join(", ", java.util.Collections.nCopies(names.size(), "?")) + ")", values.toArray());
            }
        });
    }
}
