// Stand-in for the host platform's kd.bos.db.tx.TXHandle: a handle on the thread's transaction; the handle that opened it
// commits on close, or rolls back when any handle marked it.
package kd.bos.db.tx;

import kd.bos.db.TxAccess;

public class TXHandle implements AutoCloseable {
    private final Object frame;
    private final boolean owner;

    TXHandle(Object frame, boolean owner) {
        this.frame = frame;
        this.owner = owner;
    }

    public void markRollback() {
        TxAccess.markRollback(frame);
    }

    @Override
    public void close() {
        if (owner) TxAccess.end(frame);
    }
}
