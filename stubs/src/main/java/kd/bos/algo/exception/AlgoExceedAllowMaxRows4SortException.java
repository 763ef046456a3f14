/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.algo.exception;

/** A data set too large to sort. */
public class AlgoExceedAllowMaxRows4SortException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AlgoExceedAllowMaxRows4SortException() {
        super("The data set has more rows than may be sorted.");
    }
}
