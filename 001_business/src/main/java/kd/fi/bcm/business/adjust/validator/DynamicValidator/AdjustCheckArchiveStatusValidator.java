/*
 * Fails vouchers whose organisations are archived in consolidation. Before the checks, it reads
 * the entry rows of every voucher in the group in one query and asks AdjustmentServiceHelper for
 * an open flag per voucher, using the context's scenario, year and period. Each voucher is then
 * checked against that map.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;

/**
 * A voucher whose organisations are archived in consolidation cannot be changed.
 */
public class AdjustCheckArchiveStatusValidator extends AbstractValidator {

    /**
     * Voucher id to open flag, false meaning archived; refilled on every validate run.
     */
    private Map<Long, Boolean> open;

    @Override
    protected void beforeValidate() {
        Object[] ids = getAdjustDys().stream().map(a -> a.get("id")).toArray();
        // Reads the entries from the database rather than using the entry map passed in, so every
        // entry of the group is checked.
        DynamicObject[] datas = QueryServiceHelper.query("bcm_rptadjustdata", "adjust.id,adjust.process,adjust.entity.id,merge.id,entity.id",
                new QFilter[]{new QFilter("adjust", "in", ids)}).toArray(new DynamicObject[0]);
        open = AdjustmentServiceHelper.checkArchiveEntrystatus(getModelId(), getScene(), getYear(), getPeriod(), datas);
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        // A voucher missing from the map counts as open and passes.
        if (!open.getOrDefault(adjust.getLong("id"), Boolean.TRUE)) {
            addErrorMessage(adjust, ResManager.loadKDString("组织在智能合并中已归档，不能操作。", "AdjustCheckArchiveStatusValidator_0", "fi-bcm-business"));
        }
    }
}
