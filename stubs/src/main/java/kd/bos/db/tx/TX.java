/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.db.tx;

/** Transactions: the stand-in's data lives in memory, so a handle only records the outcome. */
public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }
}
