/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A join of two data sets on equal fields: the rows that match and, for a left join, the left rows that
 * don't (for a full join, the right rows that don't too); select names the fields kept ("a as b"
 * renames), all of both sides where it names none.
 */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;
    private final JoinType type;

    JoinDataSet(DataSet left, DataSet right) {
        this(left, right, JoinType.INNER);
    }

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    private String[] order;

    /** The fields of the result, each from the side that has it, in the order named. */
    public JoinDataSet select(String[] fields) {
        order = fields;
        List<String> leftNames = DataSets.names(left);
        List<String> l = new ArrayList<>();
        List<String> r = new ArrayList<>();
        for (String f : fields) {
            String name = DataSets.alias(f)[0];
            (leftNames.stream().anyMatch(n -> n.equalsIgnoreCase(name)) ? l : r).add(f);
        }
        return select(l.toArray(new String[0]), r.toArray(new String[0]));
    }

    public DataSet finish() {
        if (leftFields == null) {
            leftFields = DataSets.names(left).toArray(new String[0]);
            rightFields = DataSets.names(right).toArray(new String[0]);
        }
        List<Row> ls = DataSets.rows(left);
        List<Row> rs = DataSets.rows(right);
        List<String> names = new ArrayList<>();
        for (String f : leftFields) {
            names.add(DataSets.alias(f)[1]);
        }
        for (String f : rightFields) {
            names.add(DataSets.alias(f)[1]);
        }
        List<Row> out = new ArrayList<>();
        java.util.Set<Row> matchedRight = new java.util.HashSet<>();
        for (Row l : ls) {
            boolean matched = false;
            for (Row r : rs) {
                boolean match = true;
                for (String[] o : on) {
                    Object a = l.get(o[0]);
                    Object b = r.get(o[1]);
                    if (a == null || b == null || !String.valueOf(a).equals(String.valueOf(b))) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    matched = true;
                    matchedRight.add(r);
                    Map<String, Object> v = new LinkedHashMap<>();
                    for (String f : leftFields) {
                        String[] a = DataSets.alias(f);
                        v.put(a[1], l.get(a[0]));
                    }
                    for (String f : rightFields) {
                        String[] a = DataSets.alias(f);
                        v.put(a[1], r.get(a[0]));
                    }
                    out.add(ListDataSet.row(v));
                }
            }
            if (!matched && (type == JoinType.LEFT || type == JoinType.FULL)) {
                Map<String, Object> v = new LinkedHashMap<>();
                for (String f : leftFields) {
                    String[] a = DataSets.alias(f);
                    v.put(a[1], l.get(a[0]));
                }
                for (String f : rightFields) {
                    v.put(DataSets.alias(f)[1], null);
                }
                out.add(ListDataSet.row(v));
            }
        }
        if (type == JoinType.FULL) {
            for (Row r : rs) {
                if (!matchedRight.contains(r)) {
                    Map<String, Object> v = new LinkedHashMap<>();
                    for (String f : leftFields) {
                        v.put(DataSets.alias(f)[1], null);
                    }
                    for (String f : rightFields) {
                        String[] a = DataSets.alias(f);
                        v.put(a[1], r.get(a[0]));
                    }
                    out.add(ListDataSet.row(v));
                }
            }
        }
        if (order != null) {
            List<String> ordered = new ArrayList<>();
            for (String f : order) {
                ordered.add(DataSets.alias(f)[1]);
            }
            List<Row> rows = new ArrayList<>();
            for (Row row : out) {
                Map<String, Object> v = new LinkedHashMap<>();
                for (String n : ordered) {
                    v.put(n, row.get(n));
                }
                rows.add(ListDataSet.row(v));
            }
            out = rows;
            names = ordered;
        }
        return new ListDataSet(names, out);
    }
}
