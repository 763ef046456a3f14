/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.algo;

import java.util.Iterator;

/** Rows read once, in order. */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    @Override
    void close();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    RowMeta getRowMeta();

    JoinDataSet join(DataSet other);

    JoinDataSet join(DataSet other, JoinType type);

    DataSet union(DataSet other);

    DataSet copy();

    DataSet orderBy(String[] fields);

    DataSet filter(String expression);

    DataSet distinct();
}
