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

    default RowMeta getRowMeta() {
        return DataSets.meta(this);
    }

    default DataSet copy() {
        return DataSets.copy(this);
    }

    default DataSet filter(String expression) {
        return DataSets.filter(this, expression);
    }

    default DataSet orderBy(String[] fields) {
        return DataSets.orderBy(this, fields);
    }

    default DataSet distinct() {
        return DataSets.distinct(this);
    }

    default DataSet union(DataSet other) {
        return DataSets.union(this, other);
    }

    default JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right);
    }

    /** The rows with one more field: the value of a field, or of a quoted text ("'1'"). */
    default DataSet addField(String expression, String alias) {
        return addFields(new String[]{expression}, new String[]{alias});
    }

    default DataSet addFields(String[] expressions, String[] aliases) {
        return DataSets.addFields(this, expressions, aliases);
    }

    /** The rows without the fields named. */
    default DataSet removeFields(String[] fields) {
        return DataSets.removeFields(this, fields);
    }

    default DataSet union(DataSet[] others) {
        DataSet result = this;
        for (DataSet other : others) {
            result = DataSets.union(result, other);
        }
        return result;
    }

    /** A full outer join: the rows of both sides, matched where they can be. */
    default JoinDataSet fullJoin(DataSet right) {
        return new JoinDataSet(this, right, JoinType.FULL);
    }

    default JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }
}
