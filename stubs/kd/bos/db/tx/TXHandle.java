// Stand-in for the host platform's kd.bos.db.tx.TXHandle: closing ends the transaction; after markRollback its store writes are undone.
// A handle that joined an outer transaction passes its rollback mark to the outer one.
package kd.bos.db.tx;

import kd.bos.runner.Store;

public class TXHandle implements AutoCloseable {
    private static boolean outerRollback;
    private final boolean owner;
    private boolean closed;

    TXHandle(boolean owner) {
        this.owner = owner;
        if (owner) {
            outerRollback = false;
        }
    }

    public void markRollback() {
        outerRollback = true;
    }

    @Override
    public void close() {
        if (owner && !closed) {
            Store.endTx(outerRollback);
            outerRollback = false;
        }
        closed = true;
    }
}
