package kd.fi.bcm.business.adjust.operation;

import java.util.Map;

/**
 * An adjustment operation run on a worker thread, with the log its progress is written to.
 */
public interface OperationRunable {

    /**
     * Read on the calling thread before run, as the record's count.
     */
    int getCount();

    void run(Map<String, Object> params, AdjRecordLog log);
}
