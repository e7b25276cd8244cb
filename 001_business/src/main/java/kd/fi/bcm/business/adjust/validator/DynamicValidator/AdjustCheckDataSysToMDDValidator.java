/*
 * Rejects a voucher whose status is not the audit status by adding one error against it; the
 * entries passed in are never read.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;

/**
 * Only audited vouchers have data in the cube to take part in sharing.
 */
public class AdjustCheckDataSysToMDDValidator extends AbstractValidator {

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        // A null status also fails, because equals is called on the enum's string and not on the
        // stored value.
        if (!RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))) {
            addErrorMessage(adjust, ResManager.loadKDString("分录未审核，数据未同步到多维库。", "AdjustCheckDataSysToMDDValidator_0", "fi-bcm-business"));
        }
    }
}
