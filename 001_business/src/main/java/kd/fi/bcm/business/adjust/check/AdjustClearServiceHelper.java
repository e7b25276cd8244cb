package kd.fi.bcm.business.adjust.check;

import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.common.enums.AdjustTypeEnum;

public class AdjustClearServiceHelper {

    /**
     * Deletes generated adjustments of a model, scenario, year and period: their amounts are taken
     * back out of the cube first, then entries and headers are removed in one transaction. The
     * operation name is reported in the result message.
     */
    public static OperationResult batchDeleteAutoAdjust(String opName, long modelId, long scenarioId, long yearId,
                                                        long periodId, List<Long> adjustIds) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        result.setMessage(opName);
        // With no ids the result is success with the operation name, and nothing is read or
        // deleted.
        if (adjustIds == null || adjustIds.isEmpty()) {
            return result;
        }
        QFilter scope = new QFilter("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId)
                .and("period", "=", periodId).and("id", "in", adjustIds);
        // Runs before and outside the transaction below, so a rollback of the deletes does not
        // undo it.
        AdjustmentServiceHelper.sycToMDD(result, adjustIds, false, AdjustTypeEnum.ELIM);
        try (TXHandle tx = TX.required()) {
            try {
                // Entries and headers are deleted in one transaction. A runtime exception rolls
                // back both and is rethrown. Headers are also limited to the given model,
                // scenario, year and period.
                DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter("adjust", "in", adjustIds).toArray());
                DeleteServiceHelper.delete("bcm_rptadjust", scope.toArray());
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return result;
    }
}
