/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.algo;

/** The type of a data set's field. */
public enum DataType {
    StringType
}
