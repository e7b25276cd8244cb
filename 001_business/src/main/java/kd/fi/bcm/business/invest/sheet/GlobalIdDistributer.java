package kd.fi.bcm.business.invest.sheet;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.id.ID;

/**
 * Hands out new long ids, fetched from the id service a block at a time: a block of batchSize is
 * fetched when fewer than minRemain are left.
 */
public class GlobalIdDistributer {

    private final int batchSize;
    private final int minRemain;
    private final Deque<Long> ids = new ArrayDeque<>();

    public GlobalIdDistributer() {
        this(100, 1);
    }

    public GlobalIdDistributer(int batchSize, int minRemain) {
        // Values below 1 are raised to 1, so a refill always fetches ids and is triggered at the
        // latest when the deque is empty.
        this.batchSize = Math.max(batchSize, 1);
        this.minRemain = Math.max(minRemain, 1);
    }

    /**
     * Synchronized so that threads sharing one instance never get the same id.
     */
    public synchronized long getLongId() {
        // With the defaults, a block of 100 is fetched only once the deque is empty.
        if (ids.size() < minRemain) {
            for (long id : ID.genLongIds(batchSize)) {
                ids.addLast(id);
            }
        }
        return ids.pollFirst();
    }
}
