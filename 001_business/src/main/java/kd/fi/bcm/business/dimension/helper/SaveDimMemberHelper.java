/*
 * Builds rows of the dimension member change log and saves them in batches. newMemberModifyLog
 * only fills a row in memory; nothing is stored until the rows are passed to
 * batchInsertDimMemberModifyLog.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The change log of dimension members (bcm_dimmembermodifylog).
 */
public class SaveDimMemberHelper {

    private static final String LOG = "bcm_dimmembermodifylog";

    /** A log row of one member change: which member, the operation, the names before and after, who and from where. */
    public static DynamicObject newMemberModifyLog(long modelId, long dimensionId, Long memberId, String number, String name, Object operateType,
                                                   String operateName, String beforeValue, String afterValue, long userId, int count, String ip) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG);
        log.set("model", modelId);
        log.set("dimension", dimensionId);
        // A null member id is stored as 0.
        log.set("memberid", memberId == null ? 0L : memberId);
        log.set("number", number);
        log.set("name", name);
        // The operation type is stored as text, so a null type becomes the string "null".
        log.set("operatetype", String.valueOf(operateType));
        log.set("operatename", operateName);
        log.set("beforevalue", beforeValue);
        log.set("aftervalue", afterValue);
        log.set("operator", userId);
        // The operation time is taken when the row is built, not when it is saved.
        log.set("operatetime", TimeServiceHelper.now());
        log.set("count", count);
        log.set("ip", ip);
        return log;
    }

    public static void batchInsertDimMemberModifyLog(List<DynamicObject> logs) {
        // Saves all rows in one call; an empty list saves nothing.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
