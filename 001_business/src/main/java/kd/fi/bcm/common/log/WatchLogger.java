package kd.fi.bcm.common.log;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** A log of one class that can also time a piece of work: startWatch, then infoEnd. */
public class WatchLogger {
    private final Log log;
    private final boolean watch;
    private final ThreadLocal<Long> start = new ThreadLocal<>();

    WatchLogger(boolean watch, Class<?> clazz) {
        this.log = LogFactory.getLog(clazz);
        this.watch = watch;
    }

    public void startWatch() {
        start.set(System.currentTimeMillis());
    }

    /** Logs the message with the milliseconds since startWatch (when the logger times its work). */
    public void infoEnd(String message) {
        Long begin = start.get();
        log.info(watch && begin != null ? message + " cost " + (System.currentTimeMillis() - begin) + "ms" : message);
    }

    public void info(String message) {
        log.info(message);
    }

    public void warn(String message) {
        log.warn(message);
    }

    public void error(String message) {
        log.error(message);
    }

    public void error(Throwable e) {
        log.error(e);
    }

    public void error(String message, Throwable e) {
        log.error(message, e);
    }
}
