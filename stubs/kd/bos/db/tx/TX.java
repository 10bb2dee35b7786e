// Stand-in for the host platform's kd.bos.db.tx.TX: opens (or joins) a transaction on the in-memory store.
package kd.bos.db.tx;

import kd.bos.runner.Store;

public class TX {
    public static TXHandle required(String name) {
        return new TXHandle(Store.beginTx());
    }
}
