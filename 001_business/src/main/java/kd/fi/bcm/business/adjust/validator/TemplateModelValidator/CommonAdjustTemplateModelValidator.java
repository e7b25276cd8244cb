/*
 * Filters a list of template models in place. Each template is checked rule by rule, and the first
 * rule it fails both removes it and supplies the logged message.
 */
package kd.fi.bcm.business.adjust.validator.TemplateModelValidator;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.CommonTemplateEntry;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.DebugLogCollector;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Checks the common adjustment templates before generation: a template without entries, a
 * multi-currency one without the currency before conversion, or one with an entry lacking a valid
 * account is dropped from the list, and the reason noted in the run's log under its number.
 */
public class CommonAdjustTemplateModelValidator {

    /**
     * Supplied by the caller, so dropped templates are recorded in the caller's debug log.
     */
    private final DebugLogCollector debugLogCollector;

    public CommonAdjustTemplateModelValidator(DebugLogCollector debugLogCollector) {
        this.debugLogCollector = debugLogCollector;
    }

    public void validate(AdjustOperationContext ctx, List<CommonAdjustTemplateModel> models) {
        // removeIf changes the caller's list itself, so the list passed in must be modifiable.
        models.removeIf(model -> {
            String error = check(ctx, model);
            if (error != null) {
                debugLogCollector.addDebugLog(log -> log.put(model.getNumber(), error));
            }
            return error != null;
        });
    }

    private static String check(AdjustOperationContext ctx, CommonAdjustTemplateModel model) {
        if (model.getEntries().isEmpty()) {
            return ResManager.loadKDString("模板没有分录。", "CommonAdjustTemplateModelValidator_0", "fi-bcm-business");
        }
        // The currency check applies only when multiplecurrency is the string "1"; a
        // single-currency template is never asked for a before-conversion currency.
        if ("1".equals(model.getMultiplecurrency())
                && MemberReader.findCurrencyMemberById(ctx.getModelNum(), model.getCvtBeforeCurrencyId()) == IDNumberTreeNode.NotFoundTreeNode) {
            return ResManager.loadKDString("多币种模板未设置折算前币种。", "CommonAdjustTemplateModelValidator_1", "fi-bcm-business");
        }
        for (CommonTemplateEntry entry : model.getEntries()) {
            Object account = entry.getRowData().get("Account");
            // The row's Account value must be a Long. A missing value or another type fails before
            // the lookup, and the cast runs only after the instanceof test has passed.
            if (!(account instanceof Long)
                    || MemberReader.findMemberById(ctx.getModelNum(), "bcm_accountmembertree", (Long) account) == IDNumberTreeNode.NotFoundTreeNode) {
                return ResManager.loadKDString("模板分录的科目为空或无效。", "CommonAdjustTemplateModelValidator_2", "fi-bcm-business");
            }
        }
        // Null means the template passed every check and stays in the list.
        return null;
    }
}
