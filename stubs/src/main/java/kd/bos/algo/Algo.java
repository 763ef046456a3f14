/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.algo;

/** The data set engine: builds data sets row by row. */
public class Algo {
    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
