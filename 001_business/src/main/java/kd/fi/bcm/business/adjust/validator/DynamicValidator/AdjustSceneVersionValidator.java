/*
 * Hands the scenario version check of a voucher and its entries to the adjustment service helper
 * and turns a false result into an error. The two static helpers build that message.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * In a scenario that quotes another, a voucher's organisations must be versioned for its year and
 * period.
 */
public class AdjustSceneVersionValidator extends AbstractValidator {

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        // The first part of the pair is pass or fail; the second is the message to show.
        Pair<Boolean, String> result = AdjustmentServiceHelper.validateSceneVersion(getCtx(), adjust, adjustDataList);
        if (!result.p1) {
            addErrorMessage(adjust, result.p2);
        }
    }

    public static String packErrorMsg(String org, String year, String period) {
        return String.format(ResManager.loadKDString("组织%1$s在%2$s年%3$s期未出版，不能操作。", "AdjustSceneVersionValidator_0", "fi-bcm-business"), org, year, period);
    }

    /**
     * Several organisations are joined with commas into one name, so {A, B} gives "A,B" in the
     * set's iteration order.
     */
    public static String packErrorMsg(Set<String> orgs, String year, String period) {
        return packErrorMsg(String.join(",", orgs), year, period);
    }
}
