package kd.fi.bcm.business.util;

import java.util.function.Consumer;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class PlatUtil {

    private PlatUtil() {
    }

    /**
     * Runs the work in a new transaction; any failure marks it for rollback and is rethrown.
     */
    public static void executeWithTXNew(Consumer<TXHandle> work) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                work.accept(tx);
            } catch (RuntimeException e) {
                // A Consumer can throw only unchecked exceptions, so every failure marks rollback
                // before the handle closes.
                tx.markRollback();
                throw e;
            }
        }
    }
}
