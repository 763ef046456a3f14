/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Two data sets joined on a field of each: the rows that match (and, for a left join, the left rows that don't). */
public class JoinDataSet {
    private final ListDataSet left;
    private final ListDataSet right;
    private final JoinType type;
    private String leftField;
    private String rightField;
    private String[] leftSelect;
    private String[] rightSelect;

    JoinDataSet(ListDataSet left, ListDataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    /** The fields of the result, each from the side that has it. */
    public JoinDataSet select(String[] fields) {
        List<String> l = new ArrayList<>();
        List<String> r = new ArrayList<>();
        for (String f : fields) {
            (left.hasField(f) ? l : r).add(f);
        }
        return select(l.toArray(new String[0]), r.toArray(new String[0]));
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftSelect = leftFields;
        this.rightSelect = rightFields;
        return this;
    }

    public DataSet finish() {
        List<String> leftNames = leftSelect == null ? left.getFieldNames() : List.of(leftSelect);
        List<String> rightNames = rightSelect == null ? right.getFieldNames() : List.of(rightSelect);
        List<String> names = new ArrayList<>(leftNames);
        names.addAll(rightNames);
        List<Row> rightRows = right.remainingRows();
        List<Row> rows = new ArrayList<>();
        for (Row l : left.remainingRows()) {
            boolean matched = false;
            for (Row r : rightRows) {
                if (Objects.equals(key(l.get(leftField)), key(r.get(rightField)))) {
                    matched = true;
                    rows.add(combine(l, r, leftNames, rightNames));
                }
            }
            if (!matched && type == JoinType.LEFT) {
                rows.add(combine(l, null, leftNames, rightNames));
            }
        }
        return new ListDataSet(rows, names);
    }

    private static Object key(Object v) {
        return v == null ? null : v.toString();
    }

    private static Row combine(Row l, Row r, List<String> leftNames, List<String> rightNames) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String n : leftNames) {
            values.put(n, l.get(n));
        }
        for (String n : rightNames) {
            values.put(n, r == null ? null : r.get(n));
        }
        return ListDataSet.row(values);
    }
}
