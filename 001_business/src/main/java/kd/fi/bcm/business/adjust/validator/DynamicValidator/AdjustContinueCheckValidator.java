/*
 * Blocks continuing a voucher unless it is audited. It then queries bcm_rptadjust for a continued
 * copy already made in the target year and period, which are taken from the context properties
 * tarYear and tarPeriod.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;

/**
 * Only audited vouchers continue, and each only once into the target year and period.
 */
public class AdjustContinueCheckValidator extends AbstractValidator {

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        if (!RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))) {
            addErrorMessage(adjust, ResManager.loadKDString("只能延续已审核的分录。", "AdjustContinueCheckValidator_0", "fi-bcm-business"));
            // An unaudited voucher gets its one error and skips the duplicate query.
            return;
        }
        // A copy is recognised by its extend field holding this voucher's id and its source type
        // equal to the continue value, which is stored as a string.
        QFilter continued = new QFilter("extend", "=", adjust.getLong("id"))
                .and("sourcetype", "=", String.valueOf(ElimRptAdjSourceTypeEnum.CONTINUE.getValue()))
                .and("year", "=", getCtx().getProperty("tarYear")).and("period", "=", getCtx().getProperty("tarPeriod"));
        if (QueryServiceHelper.exists("bcm_rptadjust", new QFilter[]{continued})) {
            addErrorMessage(adjust, ResManager.loadKDString("分录已延续到目标期间。", "AdjustContinueCheckValidator_1", "fi-bcm-business"));
        }
    }
}
