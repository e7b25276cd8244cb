// Stand-in for the host platform's kd.bos.thread.ThreadLifeCycleManager: takes over a pool's threads so they end with the process.
package kd.bos.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadLifeCycleManager {
    public static ExecutorService wrapExecutorService(ExecutorService executor) {
        if (executor instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
            ThreadFactory factory = pool.getThreadFactory();
            pool.setThreadFactory(r -> {
                Thread t = factory.newThread(r);
                t.setDaemon(true);
                return t;
            });
        }
        return executor;
    }
}
