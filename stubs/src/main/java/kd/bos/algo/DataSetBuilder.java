/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Rows appended one by one, in the order of the row meta's fields, then built into a data set. */
public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Row> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        Map<String, Object> row = new LinkedHashMap<>();
        List<String> names = rowMeta.getFieldNames();
        for (int i = 0; i < names.size(); i++) {
            row.put(names.get(i), i < values.length ? values[i] : null);
        }
        rows.add(ListDataSet.row(row));
        return this;
    }

    public DataSet build() {
        return new ListDataSet(rows, rowMeta.getFieldNames());
    }
}
