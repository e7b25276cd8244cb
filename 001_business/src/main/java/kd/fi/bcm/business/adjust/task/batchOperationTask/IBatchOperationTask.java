package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * One batch adjustment task over a group of vouchers, set up through the setters and run by
 * {@link #doJob()}.
 */
public interface IBatchOperationTask {

    void setLog(AdjRecordLog log);

    void set_ctx(AdjustOperationContext ctx);

    void setPkIds(List<Long> pkIds);

    void setUserDefineParam(Map<String, Object> userDefineParam);

    void setAdjustOperTypeEnum(AdjustOperTypeEnum operTypeEnum);

    /**
     * Expects the setters to have been called first.
     */
    void doJob();

    /** Whether the vouchers are split into groups by size before the task runs. */
    default boolean isForceBatch() {
        // Defaults to true; a task overrides this to get false.
        return true;
    }
}
