/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.db.tx;

public class TX {
    /** A new transaction on the database. */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    /** A transaction on the database, within the one open where there is one. */
    public static TXHandle required() {
        return new TXHandle();
    }
}
