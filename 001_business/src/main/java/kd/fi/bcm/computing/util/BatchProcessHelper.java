package kd.fi.bcm.computing.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.context.RequestContext;

/** Runs work in slices or on a shared pool; pool tasks carry the caller's request context. */
public class BatchProcessHelper {

    /**
     * A cached pool adds a thread whenever none is idle and has no upper bound. Daemon threads
     * never keep the JVM alive.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "bcm-batch-process");
        t.setDaemon(true);
        return t;
    });

    /** Hands the list to the consumer in consecutive slices of at most size elements. */
    public static <T> void batchConsume(List<T> list, int size, Consumer<List<T>> consumer) {
        // size must be above zero, because zero loops forever. Example: 5 elements with size 2
        // give slices [0,1], [2,3] and [4].
        for (int from = 0; from < list.size(); from += size) {
            // Each slice is a copy, so the consumer may keep or change it without touching list.
            consumer.accept(new ArrayList<>(list.subList(from, Math.min(list.size(), from + size))));
        }
    }

    /** Runs the task on the pool and waits for it; its failure is rethrown here. */
    public static void handleSync(Runnable task) {
        // A timeout of 0 makes wait block without limit.
        wait(POOL.submit(withContext(task)), 0);
    }

    public static void handleAsync(Runnable task) {
        // The future is dropped, so the caller never sees a failure of the task.
        POOL.submit(withContext(task));
    }

    /** One pool task per item, all waited for together within timeoutSeconds. */
    public static <T> void handle(Collection<T> items, Function<T, ?> task, int timeoutSeconds) {
        // One deadline covers all items: 10 seconds allow 10 s for the whole batch, not per item.
        long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
        List<Future<?>> futures = new ArrayList<>(items.size());
        for (T item : items) {
            futures.add(POOL.submit(withContext(() -> task.apply(item))));
        }
        for (Future<?> f : futures) {
            // At least 1 ms, because wait treats 0 as no limit. Once the deadline has passed, each
            // remaining future still gets a 1 ms check.
            wait(f, Math.max(1L, deadline - System.currentTimeMillis()));
        }
    }

    private static Runnable withContext(Runnable task) {
        // Read on the submitting thread, where the caller's context is set.
        RequestContext rc = RequestContext.get();
        return () -> {
            RequestContext old = RequestContext.get();
            RequestContext.set(rc);
            try {
                task.run();
            } finally {
                // Restores the pool thread's previous context so the next task on it does not
                // inherit this one.
                RequestContext.set(old);
            }
        };
    }

    private static void wait(Future<?> f, long timeoutMillis) {
        try {
            if (timeoutMillis > 0) {
                f.get(timeoutMillis, TimeUnit.MILLISECONDS);
            } else {
                f.get();
            }
        } catch (ExecutionException e) {
            Throwable c = e.getCause();
            // Runtime failures are rethrown unchanged. Checked exceptions and errors are wrapped.
            throw c instanceof RuntimeException ? (RuntimeException) c : new IllegalStateException(c);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the task if it is still running.
            f.cancel(true);
            throw new IllegalStateException("batch task timed out", e);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, since throwing InterruptedException cleared it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
