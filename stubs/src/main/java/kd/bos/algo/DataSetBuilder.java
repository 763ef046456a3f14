/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Builds a data set row by row. */
public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Row> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        Map<String, Object> row = new LinkedHashMap<>();
        Field[] fields = rowMeta.getFields();
        for (int i = 0; i < fields.length; i++) {
            row.put(fields[i].getName(), i < values.length ? values[i] : null);
        }
        rows.add(ListDataSet.row(row));
        return this;
    }

    public DataSet build() {
        return new ListDataSet(Arrays.asList(rowMeta.getFieldNames()), rows);
    }
}
