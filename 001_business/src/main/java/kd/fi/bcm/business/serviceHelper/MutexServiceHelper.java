package kd.fi.bcm.business.serviceHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * Network mutexes on data rows: one holder per row, entity and operation.
 */
public class MutexServiceHelper {

    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>(16);

    private MutexServiceHelper() {
    }

    private static String key(String dataId, String entity, String operation) {
        return entity + "|" + operation + "|" + dataId;
    }

    /** Takes the mutex for the current user; false when another user holds it. */
    public static boolean request(String dataId, String entity, String operation) {
        Map<String, String> info = new HashMap<>(4);
        info.put("userid", RequestContext.get().getUserId());
        info.put("entitykey", entity);
        info.put("operationkey", operation);
        info.put("dataid", dataId);
        Map<String, String> held = LOCKS.putIfAbsent(key(dataId, entity, operation), info);
        return held == null || info.get("userid").equals(held.get("userid"));
    }

    /** The holder's lock info (userid ...), or null when the row is free. */
    public static Map<String, String> getLockInfo(String dataId, String entity, String operation) {
        return LOCKS.get(key(dataId, entity, operation));
    }

    /** Releases the current user's mutex; false when he does not hold it. */
    public static boolean release(String dataId, String entity, String operation) {
        Map<String, String> held = LOCKS.get(key(dataId, entity, operation));
        return held != null && RequestContext.get().getUserId().equals(held.get("userid"))
                && LOCKS.remove(key(dataId, entity, operation), held);
    }

    public static void batchRelease(Collection<String> dataIds, String entity, String operation) {
        dataIds.forEach(id -> release(id, entity, operation));
    }
}
