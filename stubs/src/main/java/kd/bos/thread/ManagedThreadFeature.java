// Stand-in for the host platform's kd.bos.thread.ManagedThreadFeature: makes the current (unmanaged) thread one the platform can work on.
package kd.bos.thread;

import kd.bos.context.RequestContext;

public class ManagedThreadFeature {
    /** Gives the thread a request context when it has none. */
    public void start() {
        RequestContext.getOrCreate();
    }
}
