package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * Takes the edit lock of each voucher; a voucher locked by someone else fails. Locks taken are
 * kept under "successMutex" for the operation to release.
 */
public class AdjustMutexLockedCheckValidator extends AbstractValidator {

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        Pair<String, String> lock = AdjustmentServiceHelper.requestMutex(adjust.getLong("id"));
        // A null message means the lock was granted, and its p1 is then kept for release.
        // Otherwise p2 is the message shown for the voucher.
        if (lock.p2 == null) {
            getCtx().addUserObject("successMutex", lock.p1);
        } else {
            addErrorMessage(adjust, lock.p2);
        }
    }
}
