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
        this.left = left;
        this.right = right;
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
}
