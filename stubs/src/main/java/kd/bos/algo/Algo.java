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

    public String getName() {
        return name;
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
