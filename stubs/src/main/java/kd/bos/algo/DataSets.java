/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The data set operations over rows held in lists. */
final class DataSets {
    private DataSets() {
    }

    /** Reads the rest of a data set. */
    static List<Row> rows(DataSet ds) {
        if (ds instanceof ListDataSet) {
            List<Row> rest = new ArrayList<>(((ListDataSet) ds).rest());
            while (ds.hasNext()) {
                ds.next();
            }
            return rest;
        }
        List<Row> rows = new ArrayList<>();
        while (ds.hasNext()) {
            rows.add(ds.next());
        }
        return rows;
    }

    static List<String> names(DataSet ds) {
        return ds instanceof ListDataSet ? ((ListDataSet) ds).names() : new ArrayList<>();
    }

    /** "a as b" gives {a, b}; "a" gives {a, a}. */
    static String[] alias(String field) {
        String[] parts = field.trim().split("\\s+(?i:as)\\s+");
        return parts.length == 2 ? new String[]{parts[0].trim(), parts[1].trim()} : new String[]{parts[0], parts[0]};
    }

    static RowMeta meta(DataSet ds) {
        List<Field> fields = new ArrayList<>();
        for (String n : names(ds)) {
            // Every field is typed StringType here, whatever its values hold, whereas the
            // platform's row meta reports each field's own type.
            fields.add(new Field(n, DataType.StringType));
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    static DataSet copy(DataSet ds) {
        List<Row> rest = ds instanceof ListDataSet ? new ArrayList<>(((ListDataSet) ds).rest()) : rows(ds);
        return new ListDataSet(names(ds), rest);
    }

    static DataSet filter(DataSet ds, String expression) {
        List<String> names = names(ds);
        List<Row> out = new ArrayList<>();
        for (Row r : rows(ds)) {
            if (new RowExpression(expression, r).test()) {
                out.add(r);
            }
        }
        return new ListDataSet(names, out);
    }

    static DataSet orderBy(DataSet ds, String[] fields) {
        List<String> names = names(ds);
        List<Row> rows = rows(ds);
        Comparator<Row> cmp = (a, b) -> 0;
        for (String f : fields) {
            String[] p = f.trim().split("\\s+");
            boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
            Comparator<Row> c = (a, b) -> compare(a.get(p[0]), b.get(p[0]));
            cmp = cmp.thenComparing(desc ? c.reversed() : c);
        }
        rows.sort(cmp);
        return new ListDataSet(names, rows);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    static DataSet distinct(DataSet ds) {
        List<String> names = names(ds);
        Map<List<Object>, Row> seen = new LinkedHashMap<>();
        for (Row r : rows(ds)) {
            List<Object> key = new ArrayList<>();
            for (String n : r.fieldNames()) {
                key.add(r.get(n));
            }
            seen.putIfAbsent(key, r);
        }
        return new ListDataSet(names, new ArrayList<>(seen.values()));
    }

    static DataSet union(DataSet a, DataSet b) {
        List<String> names = names(a);
        List<Row> rows = rows(a);
        for (Row r : rows(b)) {
            Map<String, Object> v = new LinkedHashMap<>();
            List<String> own = r.fieldNames();
            for (int i = 0; i < names.size(); i++) {
                v.put(names.get(i), i < own.size() ? r.get(i) : null);
            }
            rows.add(ListDataSet.row(v));
        }
        return new ListDataSet(names, rows);
    }

    static DataSet addFields(DataSet ds, String[] expressions, String[] aliases) {
        List<String> names = new ArrayList<>(names(ds));
        java.util.Collections.addAll(names, aliases);
        List<Row> out = new ArrayList<>();
        for (Row r : rows(ds)) {
            Map<String, Object> v = new LinkedHashMap<>();
            for (String n : names(ds)) {
                v.put(n, r.get(n));
            }
            for (int i = 0; i < aliases.length; i++) {
                String e = expressions[i].trim();
                v.put(aliases[i], e.startsWith("'") && e.endsWith("'") && e.length() >= 2 ? e.substring(1, e.length() - 1) : r.get(e));
            }
            out.add(ListDataSet.row(v));
        }
        return new ListDataSet(names, out);
    }

    static DataSet removeFields(DataSet ds, String[] fields) {
        List<String> names = new ArrayList<>(names(ds));
        for (String f : fields) {
            names.removeIf(n -> n.equalsIgnoreCase(f));
        }
        List<Row> out = new ArrayList<>();
        for (Row r : rows(ds)) {
            Map<String, Object> v = new LinkedHashMap<>();
            for (String n : names) {
                v.put(n, r.get(n));
            }
            out.add(ListDataSet.row(v));
        }
        return new ListDataSet(names, out);
    }
}
