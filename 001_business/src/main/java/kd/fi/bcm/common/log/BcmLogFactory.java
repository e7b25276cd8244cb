package kd.fi.bcm.common.log;

public class BcmLogFactory {
    private BcmLogFactory() {
    }

    public static WatchLogger getWatchLogInstance(Class<?> clazz) {
        return getWatchLogInstance(false, clazz);
    }

    /** watch: whether infoEnd reports the time taken since startWatch. */
    public static WatchLogger getWatchLogInstance(boolean watch, Class<?> clazz) {
        return new WatchLogger(watch, clazz);
    }
}
