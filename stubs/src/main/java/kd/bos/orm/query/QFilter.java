/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * A condition on a property path, joined with others by and/or; the stand-in evaluates it on the
 * objects of its store. Dotted paths follow references and entries: "plan.enable",
 * "entryentity.mutexitem", "users.fbasedataid".
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Whether the object meets this filter and those joined to it, left to right. */
    public boolean test(DynamicObject obj) {
        // Here the filter is evaluated in memory against the store's objects, rather than sent to
        // a database as a condition. The joined filters fold strictly left to right with no
        // precedence between and and or, so a.and(b).or(c) gives (a and b) or c, and
        // a.or(b).and(c) gives (a or b) and c.
        boolean result = testOwn(obj);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(obj);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testOwn(DynamicObject obj) {
        List<Object> vs = values(obj, property, null, null);
        switch (cp) {
            case "is null":
                return vs.isEmpty() || vs.stream().allMatch(v -> v == null || "".equals(plain(v)));
            case "is not null":
                return vs.stream().anyMatch(v -> v != null && !"".equals(plain(v)));
            case "not in":
            case "!=":
            case "<>":
            case "not like":
                return vs.stream().noneMatch(v -> compareOne(v, negate(cp)));
            default:
                return vs.stream().anyMatch(v -> compareOne(v, cp));
        }
    }

    private static String negate(String cp) {
        return "not in".equals(cp) ? "in" : "not like".equals(cp) ? "like" : "=";
    }

    private boolean compareOne(Object v, String op) {
        switch (op) {
            case "=":
                return eq(v, value);
            case "in":
                for (Object o : collection(value)) {
                    if (eq(v, o)) {
                        return true;
                    }
                }
                return false;
            case "like":
            case "ftlike": {
                Object p = plain(v);
                // The pattern becomes a regular expression, with % turned into .* and _ into .,
                // and no other characters escaped. SQL LIKE treats only % and _ as special, so a
                // pattern that holds signs such as . or ( can match other texts here. ftlike wraps
                // the pattern in .* so that it matches anywhere in the text.
                String regex = String.valueOf(value).replace("%", ".*").replace("_", ".");
                return p != null && p.toString().matches("(?s)" + ("ftlike".equals(op) ? ".*" + regex + ".*" : regex));
            }
            case ">":
                return cmp(v, value) > 0;
            case ">=":
                return cmp(v, value) >= 0;
            case "<":
                return cmp(v, value) < 0;
            case "<=":
                return cmp(v, value) <= 0;
            default:
                throw new IllegalArgumentException("unknown compare type " + op);
        }
    }

    private static Collection<?> collection(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            return list;
        }
        return value == null ? new ArrayList<>() : Arrays.asList(value);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    private static boolean eq(Object a, Object b) {
        if (b instanceof QEmptyValue) {
            Object p = plain(a);
            return p == null || p.toString().trim().isEmpty() || Long.valueOf(0L).equals(key(a));
        }
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString());
    }

    private static BigDecimal number(Object o) {
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        String s = o.toString().trim();
        return s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int cmp(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    /** The property a path ends at, following references and entries; null where there is none. */
    public static IDataEntityProperty resolve(DynamicObjectType type, String path) {
        if (type.getProperty(path) != null) {
            return type.getProperty(path);
        }
        String[] parts = path.split("\\.", 2);
        IDataEntityProperty head = type.getProperty(parts[0]);
        if (head == null || parts.length == 1) {
            return head;
        }
        DynamicObjectType next = null;
        if (head instanceof EntryProp) {
            next = ((EntryProp) head).getItemType();
        } else if (head instanceof BasedataProp) {
            next = EntityMetadataCache.getDataEntityType(((BasedataProp) head).getBaseEntityId());
        }
        return next == null ? null : resolve(next, parts[1]);
    }

    /**
     * The values a path reaches from an object: one for each entry row it passes through. Where
     * the entry named is given with one of its rows, only that row is followed.
     */
    public static List<Object> values(DynamicObject obj, String path, String entry, DynamicObject entryRow) {
        List<Object> out = new ArrayList<>();
        if (obj == null) {
            return out;
        }
        DynamicObjectType type = obj.getDynamicObjectType();
        if (type.getProperty(path) != null || path.endsWith("_id") && !path.contains(".")) {
            Object v = type.getProperty(path) instanceof BasedataProp ? null : obj.get(path);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    out.add(row.containsProperty("fbasedataid") ? row.getRaw("fbasedataid") : row);
                }
            } else {
                out.add(type.getProperty(path) instanceof BasedataProp ? key(obj.getRaw(path)) : v);
            }
            return out;
        }
        String[] parts = path.split("\\.", 2);
        IDataEntityProperty head = type.getProperty(parts[0]);
        if (head == null || parts.length == 1) {
            throw new IllegalArgumentException("The type " + type.getName() + " has no property " + path);
        }
        if (head instanceof EntryProp) {
            List<DynamicObject> rows = head.getName().equals(entry) && entryRow != null
                    ? List.of(entryRow) : obj.getDynamicObjectCollection(head.getName());
            for (DynamicObject row : rows) {
                if (head instanceof MulBasedataProp) {
                    if ("fbasedataid".equals(parts[1]) || "fbasedataid.id".equals(parts[1])) {
                        out.add(row.getRaw("fbasedataid"));
                    } else {
                        String rest = parts[1].startsWith("fbasedataid.") ? parts[1].substring(12) : parts[1];
                        out.addAll(values(row.getDynamicObject("fbasedataid"), rest, null, null));
                    }
                } else {
                    out.addAll(values(row, parts[1], null, null));
                }
            }
            return out;
        }
        if ("id".equals(parts[1])) {
            out.add(key(obj.getRaw(parts[0])));
            return out;
        }
        Object ref = obj.get(parts[0]);
        if (ref instanceof DynamicObject) {
            {
                out.addAll(values((DynamicObject) ref, parts[1], null, null));
            }
        } else {
            out.add(null);
        }
        return out;
    }

    /** The key a reference holds, the object not loaded. */
    private static Object key(Object raw) {
        return raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + " " + value + ")");
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return sb.toString();
    }

    /** An array of this filter alone. */
    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The filter as a string to keep (in a page cache) and rebuild with fromSerializedString. */
    public String toSerializedString() {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("filter not serializable: " + this, e);
        }
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * A filter from its serialized form: that of toSerializedString, or JSON: {"property", "cp",
     * "value", "nests": [{"op": "and|or", "filter": {...}}]}.
     */
    public static QFilter fromSerializedString(String serialized) {
        if (serialized.trim().startsWith("{")) {
            return fromJson(com.alibaba.fastjson.JSON.parseObject(serialized));
        }
        byte[] bytes = java.util.Base64.getDecoder().decode(serialized);
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes))) {
            return (QFilter) in.readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("not a serialized filter", e);
        }
    }

    /**
     * The filter as a condition text (as a data set's filter takes it): property, compare type and
     * value, strings quoted, with those joined to it.
     */
    public String toCurrentString() {
        Object v = value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
        String own = property + " " + cp + (v == null ? "" : " " + (v instanceof String ? "'" + ((String) v).replace("'", "''") + "'" : String.valueOf(v)));
        StringBuilder sb = new StringBuilder(nests.isEmpty() ? own : "(" + own);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(((QFilter) nest[1]).toCurrentString());
        }
        return nests.isEmpty() ? sb.toString() : sb.append(')').toString();
    }

    private static QFilter fromJson(com.alibaba.fastjson.JSONObject json) {
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), json.get("value"));
        com.alibaba.fastjson.JSONArray nests = json.getJSONArray("nests");
        if (nests != null) {
            for (Object o : nests) {
                com.alibaba.fastjson.JSONObject nest = (com.alibaba.fastjson.JSONObject) o;
                QFilter other = fromJson(nest.getJSONObject("filter"));
                if ("or".equals(nest.getString("op"))) {
                    filter.or(other);
                } else {
                    filter.and(other);
                }
            }
        }
        return filter;
    }

    /** A filter joined to another, with "and" or "or". */
    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    /** The filters joined to this one, and where deep, those joined to them. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> list = new ArrayList<>();
        for (Object[] nest : nests) {
            list.add(new QFilterNest((String) nest[0], (QFilter) nest[1]));
            if (deep) {
                list.addAll(((QFilter) nest[1]).getNests(true));
            }
        }
        return list;
    }

    public void clearNests() {
        nests.clear();
    }

    public void __setCP(String cp) {
        this.cp = cp.trim().toLowerCase();
    }

    public void __setValue(Object value) {
        this.value = value;
    }
}
