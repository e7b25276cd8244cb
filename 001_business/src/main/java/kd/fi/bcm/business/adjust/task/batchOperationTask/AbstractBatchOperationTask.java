package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.common.Pair;

/**
 * A batch task in steps: the subclass adds its validators, then for the vouchers read (with their
 * entries) it prepares, the validators drop the vouchers that fail, and the rest are disposed of.
 */
public abstract class AbstractBatchOperationTask extends AbstractLightWeightOperationTask {

    @Override
    public void doJob() {
        // Set before the validators run so their messages carry the operation name as title.
        _ctx().setOperTypeEnum(getOperTypeEnum());
        AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> validator = new AdjustValidatorExecute<>(_ctx());
        validator.setAdjLog(getRecordLog());
        // Validators are added once and reused for every group.
        onAddValidators(validator);
        AdjustOperQueryParam param = new AdjustOperQueryParam(false, 0);
        param.setModelId(_ctx().getModelId());
        // For each group: prepare, validate, then dispose. Validation removes failed vouchers from
        // both adjustDys and adjustDatas, so dispose sees only the ones that passed.
        AdjustOperationThreadHelper.groupAdjustList(getPkIds(), param, (adjustDys, adjustDatas) -> {
            beforeValidatorData(adjustDys, adjustDatas);
            // Prepares what the validators of the subclass read too (e.g. the organisations in scope).
            beforeDispose();
            validator.excute(Pair.onePair(adjustDys, adjustDatas));
            // Called even when every voucher of the group failed and the list is empty.
            dispose(adjustDys, adjustDatas);
        });
    }

    /**
     * These hooks are package-private, so overrides must be in this package.
     */
    void onAddValidators(AdjustValidatorExecute e) {
    }

    void beforeValidatorData(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDatas) {
    }

    protected void beforeDispose() {
    }

    abstract void dispose(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDatas);
}
