package kd.fi.bcm.business.allinone.service.thread;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Work to do when the JVM stops: the hooks added, and aborting the merge runs still monitored
 * (started and not yet finished), so their progress does not wait forever.
 */
public class JVMShutdownHook {

    private static final Set<Long> MONITORED = ConcurrentHashMap.newKeySet();

    static {
        // Registered once, when the class is first loaded.
        addHook(() -> MONITORED.forEach(AbortThreadHelper::abortMergerProcess));
    }

    private JVMShutdownHook() {
    }

    public static void addHook(Runnable hook) {
        // Each call adds a separate hook thread; the JVM runs hooks in no set order.
        Runtime.getRuntime().addShutdownHook(new Thread(hook));
    }

    public static void addMonitorProgress(long progressId) {
        MONITORED.add(progressId);
    }

    /**
     * Call this when a run ends, or shutdown marks the run aborted.
     */
    public static void removeMonitorProgress(long progressId) {
        MONITORED.remove(progressId);
    }
}
