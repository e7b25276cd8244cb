// Stand-in for the host platform's kd.bos.threads.impl.ThreadPoolImpl: a ThreadPool over an ExecutorService; each task runs bound to its context.
package kd.bos.threads.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;

public class ThreadPoolImpl implements ThreadPool {
    private final ExecutorService executor;

    public ThreadPoolImpl(ExecutorService executor) {
        this.executor = executor;
    }

    private static <T> T bound(RequestContext rc, Callable<T> task) throws Exception {
        RequestContext before = RequestContext.get();
        RequestContext.set(rc);
        try {
            return task.call();
        } finally {
            RequestContext.set(before);
        }
    }

    @Override
    public void execute(Runnable task, RequestContext rc) {
        executor.execute(() -> {
            try {
                bound(rc, () -> {
                    task.run();
                    return null;
                });
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Override
    public <T> Future<T> submit(Callable<T> task, RequestContext rc) {
        return executor.submit(() -> bound(rc, task));
    }
}
