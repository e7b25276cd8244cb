/*
 * Keeps mutexes as rows of bos_datalock keyed by object id, entity key and operation key, with the
 * holder's user id. request checks for an existing row, inserts one, then looks for rows of other
 * users and backs out if any exist; release deletes only the current user's row. The synchronized
 * methods serialize callers within one JVM; between servers the insert-then-check step is what
 * decides.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Network mutexes on data rows: one holder per row, entity and operation, kept as rows of bos_datalock.
 */
public class MutexServiceHelper {

    private static final String LOCK = "bos_datalock";

    private MutexServiceHelper() {
    }

    private static QFilter filter(String dataId, String entity, String operation) {
        return new QFilter("objectid", "=", dataId).and("entitykey", "=", entity).and("operationkey", "=", operation);
    }

    /** Takes the mutex for the current user; false when another user holds it. */
    public static synchronized boolean request(String dataId, String entity, String operation) {
        Map<String, String> held = getLockInfo(dataId, entity, operation);
        if (held != null) {
            // A holder asking again gets true; another user gets false. The ids are compared as
            // strings.
            return RequestContext.get().getUserId().equals(held.get("userid"));
        }
        DynamicObject lock = BusinessDataServiceHelper.newDynamicObject(LOCK);
        lock.set("objectid", dataId);
        lock.set("entitykey", entity);
        lock.set("operationkey", operation);
        lock.set("userid", RequestContext.get().getUserId());
        SaveServiceHelper.save(new DynamicObject[]{lock});
        // If two users insert at the same moment, each sees the other's row and both back out, so
        // both can get false.
        QFilter others = filter(dataId, entity, operation).and("userid", "!=", RequestContext.get().getUserId());
        if (!QueryServiceHelper.query(LOCK, "userid", others.toArray()).isEmpty()) {
            release(dataId, entity, operation);
            return false;
        }
        return true;
    }

    /** The holder's lock info (userid ...), or null when the row is free. */
    public static Map<String, String> getLockInfo(String dataId, String entity, String operation) {
        // queryOne reads one row; if several exist for the key, only one of them is reported.
        DynamicObject lock = QueryServiceHelper.queryOne(LOCK, "userid", filter(dataId, entity, operation).toArray());
        if (lock == null) {
            return null;
        }
        Map<String, String> info = new HashMap<>(4);
        info.put("userid", lock.getString("userid"));
        info.put("entitykey", entity);
        info.put("operationkey", operation);
        info.put("dataid", dataId);
        return info;
    }

    /** Releases the current user's mutex; false when he does not hold it. */
    public static synchronized boolean release(String dataId, String entity, String operation) {
        QFilter mine = filter(dataId, entity, operation).and("userid", "=", RequestContext.get().getUserId());
        // True when at least one row of the current user was deleted.
        return DeleteServiceHelper.delete(LOCK, mine.toArray()) > 0;
    }

    public static void batchRelease(Collection<String> dataIds, String entity, String operation) {
        // Results are ignored, so ids the user does not hold are skipped without notice.
        dataIds.forEach(id -> release(id, entity, operation));
    }
}
