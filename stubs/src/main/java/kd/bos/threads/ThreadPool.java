// Stand-in for the host platform's kd.bos.threads.ThreadPool: runs tasks on pool threads under a given request context.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public interface ThreadPool {
    void execute(Runnable task, RequestContext rc);

    <T> Future<T> submit(Callable<T> task, RequestContext rc);
}
