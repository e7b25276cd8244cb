// Stand-in for the host platform's transaction manager: lets kd.bos.db.tx reach the store's thread-bound transactions.
package kd.bos.db;

public final class TxAccess {
    private TxAccess() {
    }

    public static Object current() { return Store.current(); }
    public static Object begin() { return Store.begin(); }
    public static void end(Object frame) { Store.end((Store.Frame) frame); }
    public static void markRollback(Object frame) { ((Store.Frame) frame).rollback = true; }
}
