/*
 * Fails any voucher with no entries; AbstractValidator passes an empty list when none were read,
 * so a voucher absent from the entry map fails too.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * A voucher needs entries.
 */
public class AdjustCheckDataNotNullValidator extends AbstractValidator {

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        if (adjustDataList.isEmpty()) {
            addErrorMessage(adjust, ResManager.loadKDString("不存在明细分录。", "AdjustCheckDataNotNullValidator_0", "fi-bcm-business"));
        }
    }
}
