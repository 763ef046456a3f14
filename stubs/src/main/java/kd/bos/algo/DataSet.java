/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.algo;

import java.util.Iterator;

/** Rows read once, in order. */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    @Override
    void close();

    /** No rows are left to read. */
    default boolean isEmpty() {
        return !hasNext();
    }

    @Override
    default Iterator<Row> iterator() {
        return this;
    }
}
