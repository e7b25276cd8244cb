// Stand-in for the host platform's kd.bos.context.RequestContextCreator: copies the current context for worker threads.
package kd.bos.context;

public class RequestContextCreator {
    public static RequestContext createForThreadPool() {
        RequestContext rc = RequestContext.get();
        return rc == null ? RequestContext.create(false) : rc.copy();
    }
}
