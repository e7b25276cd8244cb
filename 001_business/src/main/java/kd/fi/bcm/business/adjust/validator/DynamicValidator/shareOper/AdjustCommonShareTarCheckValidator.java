/*
 * Sums the debit and credit amounts over all entries of a voucher and adds an error when the two
 * totals differ.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator.shareOper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;

/**
 * A shared voucher must be balanced: its debits equal its credits.
 */
public class AdjustCommonShareTarCheckValidator extends AbstractValidator {

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        java.math.BigDecimal debit = java.math.BigDecimal.ZERO;
        java.math.BigDecimal credit = java.math.BigDecimal.ZERO;
        for (DynamicObject e : adjustDataList) {
            // A null amount is skipped and so counts as zero, which lets an entry with only one
            // side filled still sum.
            if (e.getBigDecimal("debit") != null) {
                debit = debit.add(e.getBigDecimal("debit"));
            }
            if (e.getBigDecimal("credit") != null) {
                credit = credit.add(e.getBigDecimal("credit"));
            }
        }
        // compareTo ignores scale, so totals of 10.0 and 10.00 count as equal, where equals would
        // not.
        if (debit.compareTo(credit) != 0) {
            addErrorMessage(adjust, ResManager.loadKDString("共享后的分录借贷不平衡。", "AdjustCommonShareTarCheckValidator_0", "fi-bcm-business"));
        }
    }
}
