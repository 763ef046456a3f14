/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.algo;

/** The data set engine of a named piece of work. */
public class Algo {
    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** One data set of the rows of all the inputs, in turn, under the fields of the first. */
    public DataSet createDataSet(Input[] inputs) {
        DataSet result = null;
        for (Input input : inputs) {
            DataSet ds = input.read();
            result = result == null ? ds : DataSets.union(result, ds);
        }
        return result;
    }
}
