/* Stand-in for the form platform's data set engine, which cannot be had here: rows held in a list. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ListDataSet implements DataSet {
    private final List<Row> rows;
    private int next;

    public ListDataSet(List<Row> rows) {
        this(rows, rows.isEmpty() ? new ArrayList<>() : ((MapRow) rows.get(0)).names);
    }

    /** Rows of named values; names are matched ignoring case, as SQL does. */
    public static Row row(Map<String, Object> values) {
        return new MapRow(values);
    }

    public static ListDataSet of(List<DynamicObject> objects) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject o : objects) {
            Map<String, Object> values = new java.util.LinkedHashMap<>();
            for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
                values.put(p.getName(), o.get(p.getName()));
            }
            rows.add(row(values));
        }
        return new ListDataSet(rows);
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(next++);
    }

    @Override
    public void close() {
    }

    private List<String> names;

    public ListDataSet(List<Row> rows, List<String> names) {
        this.rows = rows;
        this.names = new ArrayList<>(names);
    }

    /** A row of named values. */
    private static class MapRow implements Row {
        private final TreeMap<String, Object> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private final List<Object> ordered;
        private final List<String> names;

        MapRow(Map<String, Object> values) {
            map.putAll(values);
            ordered = new ArrayList<>(values.values());
            names = new ArrayList<>(values.keySet());
        }

        @Override
        public Object get(String field) {
            if (!map.containsKey(field)) {
                throw new IllegalArgumentException("no field " + field + " in " + map.keySet());
            }
            return map.get(field);
        }

        @Override
        public Object get(int index) {
            return ordered.get(index);
        }
    }

    public List<String> getFieldNames() {
        return names;
    }

    boolean hasField(String field) {
        return names.stream().anyMatch(n -> n.equalsIgnoreCase(field));
    }

    /** The rows not yet read, which are read by this. */
    List<Row> remainingRows() {
        List<Row> rest = new ArrayList<>(rows.subList(next, rows.size()));
        next = rows.size();
        return rest;
    }

    private static ListDataSet of(DataSet ds) {
        return (ListDataSet) ds;
    }

    @Override
    public RowMeta getRowMeta() {
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names.get(i), null);
        }
        return new RowMeta(fields);
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, of(other), type);
    }

    /** The rows of both, the other's fields taken by position under this one's names. */
    @Override
    public DataSet union(DataSet other) {
        List<Row> all = remainingRows();
        for (Row r : of(other).remainingRows()) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < names.size(); i++) {
                values.put(names.get(i), r.get(i));
            }
            all.add(row(values));
        }
        return new ListDataSet(all, names);
    }

    /** The rows not yet read, in a data set of their own; this one is left as it was. */
    @Override
    public DataSet copy() {
        return new ListDataSet(new ArrayList<>(rows.subList(next, rows.size())), names);
    }

    /** Ordered by fields, each "field", "field asc" or "field desc". */
    @Override
    public DataSet orderBy(String[] fields) {
        List<Row> sorted = remainingRows();
        Comparator<Row> cmp = null;
        for (String f : fields) {
            String[] parts = f.trim().split("\\s+");
            Comparator<Row> c = (a, b) -> compare(a.get(parts[0]), b.get(parts[0]));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            sorted.sort(cmp);
        }
        return new ListDataSet(sorted, names);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** The rows whose field is among the listed values: the stand-in reads filters of the form "field in ('a','b')". */
    @Override
    public DataSet filter(String expression) {
        Matcher m = Pattern.compile("(?is)\\s*(\\w+)\\s+in\\s*\\((.*)\\)\\s*").matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("The stand-in's data sets filter by \"field in (...)\" only: " + expression);
        }
        Set<String> values = new HashSet<>();
        for (String v : m.group(2).split(",")) {
            values.add(v.trim().replaceAll("^'|'$", ""));
        }
        List<Row> kept = new ArrayList<>();
        for (Row r : remainingRows()) {
            Object v = r.get(m.group(1));
            if (v != null && values.contains(v.toString())) {
                kept.add(r);
            }
        }
        return new ListDataSet(kept, names);
    }

    @Override
    public DataSet distinct() {
        Set<List<Object>> seen = new HashSet<>();
        List<Row> kept = new ArrayList<>();
        for (Row r : remainingRows()) {
            List<Object> values = new ArrayList<>();
            for (int i = 0; i < names.size(); i++) {
                values.add(r.get(i));
            }
            if (seen.add(values)) {
                kept.add(r);
            }
        }
        return new ListDataSet(kept, names);
    }
}
