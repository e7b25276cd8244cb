// Stand-in for the host platform's kd.bos.dlock.DLock: a named lock, in-process (one ReentrantLock a name); close releases what this handle holds.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final ReentrantLock lock;
    private int holds;

    private DLock(String name) {
        this.lock = LOCKS.computeIfAbsent(name, n -> new ReentrantLock());
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    /** Waits for nothing but the lock itself (in-process there is no lease to renew). */
    public DLock fastMode() {
        return this;
    }

    public void lock() {
        lock.lock();
        holds++;
    }

    public boolean tryLock() {
        boolean won = lock.tryLock();
        holds += won ? 1 : 0;
        return won;
    }

    public boolean tryLock(long millis) {
        try {
            boolean won = lock.tryLock(millis, TimeUnit.MILLISECONDS);
            holds += won ? 1 : 0;
            return won;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void unlock() {
        if (holds > 0 && lock.isHeldByCurrentThread()) {
            holds--;
            lock.unlock();
        }
    }

    @Override
    public void close() {
        while (holds > 0 && lock.isHeldByCurrentThread()) {
            unlock();
        }
    }
}
