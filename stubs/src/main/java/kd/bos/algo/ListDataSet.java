/* Stand-in for the form platform's data set engine, which cannot be had here: rows held in a list. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ListDataSet implements DataSet {
    private final List<Row> rows;
    private int next;
    private List<String> names;

    public ListDataSet(List<Row> rows) {
        this.rows = rows;
    }

    /** Rows with the names of their fields, known even where there is no row. */
    public ListDataSet(List<String> names, List<Row> rows) {
        this.rows = rows;
        this.names = names;
    }

    /** Rows of named values; names are matched ignoring case, as SQL does. */
    public static Row row(Map<String, Object> values) {
        TreeMap<String, Object> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        map.putAll(values);
        List<Object> ordered = new ArrayList<>(values.values());
        return new Row() {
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

            @Override
            public List<String> fieldNames() {
                return new ArrayList<>(values.keySet());
            }
        };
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

    /** The rows not read yet. */
    public List<Row> rest() {
        return rows.subList(next, rows.size());
    }

    /** The names of the fields: given, else those of the first row. */
    public List<String> names() {
        if (names == null) {
            names = rows.isEmpty() ? new ArrayList<>() : rows.get(0).fieldNames();
        }
        return names;
    }
}
