/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.db.tx;

/** Transactions on the stand-in's one database. */
public class TX {
    /** Joins the thread's transaction, or begins one. */
    public static TXHandle required() {
        return TXHandle.begin();
    }
}
