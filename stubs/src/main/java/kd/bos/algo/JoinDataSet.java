/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An inner join of two data sets on equal fields; select names the fields kept ("a as b" renames). */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this(left, right, false);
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

    public DataSet finish() {
        if (fields != null) {
            return finishByName();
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
        for (Row l : ls) {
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
        }
        return new ListDataSet(names, out);
    }

    private boolean full;
    private String[] fields;

    JoinDataSet(DataSet left, DataSet right, boolean full) {
        this.left = left;
        this.right = right;
        this.full = full;
    }

    /** The fields kept, each from the side that has it (the left first). */
    public JoinDataSet select(String[] fields) {
        this.fields = fields;
        return this;
    }

    /** The joined rows when the fields were named without their sides, or for a full join. */
    private DataSet finishByName() {
        List<String> leftNames = DataSets.names(left);
        List<String> rightNames = DataSets.names(right);
        List<Row> ls = DataSets.rows(left);
        List<Row> rs = DataSets.rows(right);
        List<String> names = new ArrayList<>();
        for (String f : fields) {
            names.add(DataSets.alias(f)[1]);
        }
        List<Row> out = new ArrayList<>();
        java.util.Set<Row> matchedRight = new java.util.HashSet<>();
        for (Row l : ls) {
            boolean any = false;
            for (Row r : rs) {
                if (matches(l, r)) {
                    any = true;
                    matchedRight.add(r);
                    out.add(pick(l, leftNames, r, rightNames));
                }
            }
            if (!any && full) {
                out.add(pick(l, leftNames, null, rightNames));
            }
        }
        if (full) {
            for (Row r : rs) {
                if (!matchedRight.contains(r)) {
                    out.add(pick(null, leftNames, r, rightNames));
                }
            }
        }
        return new ListDataSet(names, out);
    }

    private boolean matches(Row l, Row r) {
        for (String[] o : on) {
            Object a = l.get(o[0]);
            Object b = r.get(o[1]);
            if (a == null || b == null || !String.valueOf(a).equals(String.valueOf(b))) {
                return false;
            }
        }
        return true;
    }

    private Row pick(Row l, List<String> leftNames, Row r, List<String> rightNames) {
        Map<String, Object> v = new LinkedHashMap<>();
        for (String f : fields) {
            String[] a = DataSets.alias(f);
            boolean onLeft = leftNames.stream().anyMatch(n -> n.equalsIgnoreCase(a[0]));
            Row side = onLeft ? l : r;
            v.put(a[1], side == null ? null : side.get(a[0]));
        }
        return ListDataSet.row(v);
    }
}
