/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.db.tx;

import kd.bos.db.DB;

/** A thread's part in a transaction: the outermost handle commits on close, or rolls back where any part marked it. */
public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);
    private static final ThreadLocal<boolean[]> ROLLBACK = ThreadLocal.withInitial(() -> new boolean[1]);

    static TXHandle begin() {
        if (DEPTH.get()[0]++ == 0) {
            ROLLBACK.get()[0] = false;
            DB.beginTransaction();
        }
        return new TXHandle();
    }

    public void markRollback() {
        ROLLBACK.get()[0] = true;
    }

    @Override
    public void close() {
        if (--DEPTH.get()[0] == 0) {
            DB.endTransaction(!ROLLBACK.get()[0]);
        }
    }
}
