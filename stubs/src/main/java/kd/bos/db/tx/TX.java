// Stand-in for the host platform's kd.bos.db.tx.TX: opens transactions on the store (required joins the running one).
package kd.bos.db.tx;

import kd.bos.db.TxAccess;

public class TX {
    public static TXHandle required() {
        Object f = TxAccess.current();
        return f != null ? new TXHandle(f, false) : new TXHandle(TxAccess.begin(), true);
    }

    public static TXHandle required(String name) {
        return required();
    }

    public static TXHandle requiresNew() {
        return new TXHandle(TxAccess.begin(), true);
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }
}
