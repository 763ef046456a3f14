/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.db.tx;
import kd.bos.db.DB;

/** A transaction's scope: the stand-in's statements commit as they run, so a rollback is only marked. */
public class TXHandle implements AutoCloseable {
    private boolean rollback;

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
    private boolean closed;

    TXHandle() {
        DB.beginTransaction();
    }
}
