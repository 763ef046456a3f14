/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.algo;

/** A source of rows for a data set. */
public interface Input {
    DataSet read();
}
