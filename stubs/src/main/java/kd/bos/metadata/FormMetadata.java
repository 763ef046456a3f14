/*
 * Stand-in for the form platform's metadata service, which cannot be had here: reads the plainest
 * form of a form's or entity's metadata from classpath metadata/<id>.json.
 */
package kd.bos.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public class FormMetadata {
    private static final Map<String, FormMetadata> CACHE = new ConcurrentHashMap<>();
    private static final FormMetadata NONE = new FormMetadata(null, new JSONObject());

    private final String id;
    private final JSONObject json;
    private MainEntityType entityType;

    private FormMetadata(String id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    /** The metadata of a form or entity, or null when there is none. */
    public static FormMetadata get(String id) {
        if (id == null) {
            return null;
        }
        FormMetadata meta = CACHE.computeIfAbsent(id, FormMetadata::read);
        return meta == NONE ? null : meta;
    }

    /** Metadata given from outside the classpath (an app's menus from a file): it stands for the id's. */
    public static void load(String id, String json) {
        CACHE.put(id, new FormMetadata(id, JSON.parseObject(json, Feature.OrderedField)));
    }

    private static FormMetadata read(String id) {
        try (InputStream in = FormMetadata.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                return NONE;
            }
            return new FormMetadata(id, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException("metadata " + id + " unreadable", e);
        }
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return json.getString("type") == null ? "form" : json.getString("type");
    }

    public boolean isList() {
        return "list".equals(getType()) || "treelist".equals(getType());
    }

    /** The entity this form edits or lists; a bill or base data form is its own entity. */
    public String getEntityId() {
        return json.getString("entity") == null ? id : json.getString("entity");
    }

    public String getName() {
        return json.getString("name") == null ? id : json.getString("name");
    }

    public String getAppId() {
        return json.getString("app");
    }

    /** The list form that lists this entity. */
    public String getListFormId() {
        return json.getString("list");
    }

    public List<String> getPlugins() {
        return strings(json.getJSONArray("plugins"));
    }

    public List<String> getColumns() {
        return strings(json.getJSONArray("columns"));
    }

    public List<String> getFilters() {
        return strings(json.getJSONArray("filters"));
    }

    public Map<String, String> getControls() {
        Map<String, String> controls = new LinkedHashMap<>();
        JSONObject c = json.getJSONObject("controls");
        if (c != null) {
            c.forEach((k, v) -> controls.put(k, String.valueOf(v)));
        }
        return controls;
    }

    /** The operation of this key: its type and plug-ins; the entity's operations serve its lists. */
    public JSONObject getOperation(String key) {
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null && ops.containsKey(key)) {
            return ops.getJSONObject(key);
        }
        if (!getEntityId().equals(id) && get(getEntityId()) != null) {
            return get(getEntityId()).getOperation(key);
        }
        return null;
    }

    public Object getValue(String key) {
        return json.get(key);
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (Object o : array) {
                list.add(String.valueOf(o));
            }
        }
        return list;
    }

    /** The entity this form is a layout of: the one it names where it holds no fields of its own. */
    private FormMetadata layoutOf() {
        FormMetadata entity = json.get("fields") == null && json.get("entries") == null && !getEntityId().equals(id)
                ? get(getEntityId()) : null;
        return entity == null || entity.isList() ? null : entity;
    }

    /** The data type of this form: its fields and entries, with the key "id" (a layout's is its entity's). */
    public synchronized MainEntityType getDataType() {
        if (layoutOf() != null) {
            return layoutOf().getDataType();
        }
        if (entityType == null) {
            String type = getType();
            MainEntityType t = "base".equals(type) ? new BasedataEntityType(id)
                    : "bill".equals(type) ? new BillEntityType(id) : new MainEntityType(id);
            t.setDisplayName(new LocaleString(getName()));
            t.setAppId(getAppId());
            fill(t, json.getJSONObject("fields"));
            JSONObject entries = json.getJSONObject("entries");
            if (entries != null) {
                for (String key : entries.keySet()) {
                    DynamicObjectType itemType = new kd.bos.entity.EntryType(key);
                    fill(itemType, entries.getJSONObject(key).getJSONObject("fields"));
                    JSONObject subEntries = entries.getJSONObject(key).getJSONObject("entries");
                    for (String sub : subEntries == null ? new java.util.HashSet<String>() : subEntries.keySet()) {
                        DynamicObjectType subType = new kd.bos.entity.EntryType(sub);
                        fill(subType, subEntries.getJSONObject(sub).getJSONObject("fields"));
                        EntryProp subEntry = new EntryProp();
                        subEntry.setName(sub);
                        subEntry.setItemType(subType);
                        itemType.addProperty(subEntry);
                    }
                    if (itemType.getProperty("seq") == null) {
                        itemType.addProperty(prop(new IntegerProp(), "seq", null));
                    }
                    EntryProp entry = new EntryProp();
                    entry.setName(key);
                    entry.setItemType(itemType);
                    t.addProperty(entry);
                }
            }
            entityType = t;
        }
        return entityType;
    }

    /** The field specs of this form and its entries, by field key. */
    public Map<String, String> getFieldTypes() {
        if (layoutOf() != null) {
            return layoutOf().getFieldTypes();
        }
        Map<String, String> types = new LinkedHashMap<>();
        collect(types, json.getJSONObject("fields"));
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                collect(types, entries.getJSONObject(key).getJSONObject("fields"));
            }
        }
        return types;
    }

    public List<String> getEntryKeys() {
        if (layoutOf() != null) {
            return layoutOf().getEntryKeys();
        }
        JSONObject entries = json.getJSONObject("entries");
        return entries == null ? new ArrayList<>() : new ArrayList<>(entries.keySet());
    }

    /** An entry's metadata as written (its fields and keys such as "load"). */
    public JSONObject getEntrySpec(String entryKey) {
        JSONObject entries = json.getJSONObject("entries");
        JSONObject spec = entries == null ? null : entries.getJSONObject(entryKey);
        return spec == null ? new JSONObject() : spec;
    }

    public List<String> getEntryFields(String entryKey) {
        if (layoutOf() != null) {
            return layoutOf().getEntryFields(entryKey);
        }
        JSONObject fields = json.getJSONObject("entries").getJSONObject(entryKey).getJSONObject("fields");
        return fields == null ? new ArrayList<>() : new ArrayList<>(fields.keySet());
    }

    private static void collect(Map<String, String> types, JSONObject fields) {
        if (fields != null) {
            fields.forEach((k, v) -> types.put(k, v instanceof JSONObject ? ((JSONObject) v).getString("type") : String.valueOf(v)));
        }
    }

    private static void fill(DynamicObjectType t, JSONObject fields) {
        t.addProperty(prop(new LongProp(), "id", null));
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            Object spec = fields.get(key);
            JSONObject obj = spec instanceof JSONObject ? (JSONObject) spec : null;
            String type = obj == null ? String.valueOf(spec) : obj.getString("type");
            String ref = null;
            int colon = type.indexOf(':');
            if (colon > 0) {
                ref = type.substring(colon + 1);
                type = type.substring(0, colon);
            }
            DynamicProperty p = createProp(type, ref, key);
            if (p instanceof ComboProp && obj != null && obj.getJSONObject("items") != null) {
                obj.getJSONObject("items").forEach((v, n) ->
                        ((ComboProp) p).getComboItems().add(new ValueMapItem(v, new LocaleString(String.valueOf(n)))));
            }
            if (obj != null && obj.get("default") != null && !"now".equals(obj.get("default"))) {
                p.setDefaultValue(p.convert(obj.get("default")));
            }
            t.addProperty(prop(p, key, obj == null ? null : obj.getString("name")));
            if ("largetext".equals(type)) {
                t.addProperty(prop(new TextProp(), key + "_tag", null));
            }
        }
    }

    private static DynamicProperty createProp(String type, String ref, String key) {
        switch (type) {
            case "long": return new LongProp();
            case "int": return new IntegerProp();
            case "decimal": return new DecimalProp();
            case "boolean": return new BooleanProp();
            case "date": return new DateTimeProp();
            case "localetext": return new MuliLangTextProp();
            case "largetext": return new LargeTextProp();
            case "combo": return new ComboProp();
            case "itemclasstype": return new kd.bos.entity.property.ItemClassTypeProp();
            case "mulcombo": return new MulComboProp();
            case "basedata": {
                BasedataProp p = new BasedataProp();
                p.setBaseEntityId(ref);
                return p;
            }
            case "mulbasedata": {
                MulBasedataProp p = new MulBasedataProp();
                p.setBaseEntityId(ref);
                DynamicObjectType item = new DynamicObjectType(key);
                item.addProperty(prop(new LongProp(), "id", null));
                BasedataProp b = new BasedataProp();
                b.setBaseEntityId(ref);
                item.addProperty(prop(b, "fbasedataid", null));
                p.setItemType(item);
                return p;
            }
            default: return new TextProp();
        }
    }

    private static DynamicProperty prop(DynamicProperty p, String name, String displayName) {
        p.setName(name);
        if (displayName != null) {
            p.setDisplayName(new LocaleString(displayName));
        }
        return p;
    }

    /** The database table the entity is kept in, or null where the stand-in's store alone keeps it. */
    public String getTable() {
        return json.getString("table");
    }

    /** The table column of a field: its "column", else "f" and the key without underscores. */
    public String getColumn(String field) {
        Object spec = json.getJSONObject("fields") == null ? null : json.getJSONObject("fields").get(field);
        if (spec instanceof JSONObject && ((JSONObject) spec).getString("column") != null) {
            return ((JSONObject) spec).getString("column").toLowerCase();
        }
        return "f" + field.replace("_", "").toLowerCase();
    }

    /** The values a new object of this form is made with ("default"; "now" the time of creation; a layout's are its entity's). */
    public Map<String, Object> getDefaults() {
        if (layoutOf() != null) {
            return layoutOf().getDefaults();
        }
        Map<String, Object> defaults = new LinkedHashMap<>();
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            fields.forEach((k, v) -> {
                if (v instanceof JSONObject && ((JSONObject) v).containsKey("default")) {
                    Object d = ((JSONObject) v).get("default");
                    defaults.put(k, "now".equals(d) ? new java.util.Date() : d);
                }
            });
        }
        return defaults;
    }
}
