/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.db.tx;

import kd.bos.db.DB;

/** A transaction: it commits on close unless marked for rollback. */
public class TXHandle implements AutoCloseable {
    private boolean rollback;
    private boolean closed;

    TXHandle() {
        DB.beginTransaction();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            DB.endTransaction(!rollback);
        }
    }
}
