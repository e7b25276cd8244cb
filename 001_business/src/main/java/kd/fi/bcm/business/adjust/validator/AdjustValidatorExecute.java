/*
 * Runs voucher validators, each marked as failing or warning-only, and template-model validators,
 * and writes their messages into one OperationResult. One entry point takes primary keys, reads
 * the vouchers group by group through groupAdjustList and validates each group. The other takes
 * either a Pair of vouchers and entries by voucher id, or a list of template models. A failing
 * voucher is removed in place from the success ids, the voucher list and the entry map, so a
 * caller that keeps using those collections, as the batch task does, works only on the survivors.
 * Messages are also copied to the record log when one is set.
 */
package kd.fi.bcm.business.adjust.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.TemplateModelValidator.CommonAdjustTemplateModelValidator;
import kd.fi.bcm.common.Pair;

/**
 * Runs the validators in the order they were added. A voucher (or template) that fails a validator
 * is reported as an error and taken out of the data, so later validators and the operation do not
 * see it; a warning-only validator reports warnings and keeps it.
 */
public class AdjustValidatorExecute<T> {

    private final AdjustOperationContext ctx;
    /**
     * The Boolean is true for a warning-only validator.
     */
    private final List<Pair<AbstractValidator, Boolean>> validators = new ArrayList<>();
    /**
     * Run only when excute is given a List of template models.
     */
    private final List<CommonAdjustTemplateModelValidator> templateValidators = new ArrayList<>();
    /**
     * Shared by every call: error infos keep accumulating across calls, and success ids are
     * cleared only on the Pair path.
     */
    private OperationResult validateResult = new OperationResult();
    private AdjRecordLog adjLog;

    public AdjustValidatorExecute(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    /**
     * A context with only the model: scenario, year and period are 0 and the operation type is
     * null, so messages get no title.
     */
    public AdjustValidatorExecute(long modelId) {
        this(new AdjustOperationContext(modelId));
    }

    public AdjustOperationContext getCtx() {
        return ctx;
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(Pair.onePair(validator, false));
    }

    public void addOnlyWarningValidator(AbstractValidator validator) {
        validators.add(Pair.onePair(validator, true));
    }

    public void addValidator(CommonAdjustTemplateModelValidator validator) {
        templateValidators.add(validator);
    }

    public OperationResult getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(OperationResult validateResult) {
        this.validateResult = validateResult;
    }

    public void setAdjLog(AdjRecordLog adjLog) {
        this.adjLog = adjLog;
    }

    /** Loads the vouchers and validates them. */
    public void excute(List<Object> pkIds) {
        // Keys go through toString, so Long, Integer or numeric String keys are accepted; anything
        // non-numeric throws NumberFormatException.
        List<Long> ids = new ArrayList<>(pkIds.size());
        pkIds.forEach(id -> ids.add(Long.valueOf(id.toString())));
        validateResult.setBillCount(ids.size());
        // Every voucher starts as a success; validateAdjusts takes out the ones that fail.
        validateResult.getSuccessPkIds().addAll(ids);
        AdjustOperQueryParam param = new AdjustOperQueryParam(false, 0);
        param.setModelId(ctx.getModelId());
        AdjustOperationThreadHelper.groupAdjustList(ids, param, (adjusts, datas) -> validateAdjusts(adjusts, datas));
        // Warnings do not fail the result; any Error-level info does, including one recorded by an
        // earlier call on this instance.
        validateResult.setSuccess(validateResult.getAllErrorInfo().stream().noneMatch(e -> ErrorLevel.Error.name().equals(e.getErrorLevel())));
    }

    /**
     * Validates the data; returns the result the errors and warnings are written to, whose success
     * ids are the given vouchers that passed.
     */
    @SuppressWarnings("unchecked")
    public OperationResult excute(T data) {
        // Chosen by runtime type; data that is neither a Pair nor a List returns the result
        // unchanged.
        if (data instanceof Pair) {
            Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> pair = (Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>) data;
            // Overwritten on every call, so with groups it holds the size of the last group
            // validated.
            validateResult.setBillCount(pair.p1.size());
            validateResult.getSuccessPkIds().clear();
            pair.p1.forEach(adjust -> validateResult.getSuccessPkIds().add(adjust.getLong("id")));
            validateAdjusts(pair.p1, pair.p2);
        } else if (data instanceof List) {
            List<CommonAdjustTemplateModel> models = (List<CommonAdjustTemplateModel>) data;
            for (CommonAdjustTemplateModelValidator v : templateValidators) {
                v.validate(ctx, models);
            }
        }
        return validateResult;
    }

    private void validateAdjusts(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDatas) {
        // Order matters: a voucher removed by an earlier failing validator is absent from the list
        // and map later validators receive.
        for (Pair<AbstractValidator, Boolean> v : validators) {
            v.p1.validate(ctx, adjustDys, adjustDatas).forEach((adjust, msgs) -> {
                // Voucher "ADJ001" with messages "a" and "b" gives "ADJ001 : a;b".
                String msg = String.format("%s : %s", adjust.getString("number"), String.join(";", msgs));
                OperateErrorInfo info = new OperateErrorInfo();
                info.setMessage(msg);
                if (ctx.getOperTypeEnum() != null) {
                    info.setTitle(ctx.getOperTypeEnum().getName());
                }
                if (v.p2) {
                    info.setErrorLevel(ErrorLevel.Warning.name());
                    if (adjLog != null) {
                        adjLog.addWarningMsg(msg);
                    }
                } else {
                    info.setErrorLevel(ErrorLevel.Error.name());
                    long id = adjust.getLong("id");
                    // Removing it from the list and the entry map changes the caller's
                    // collections, not copies.
                    validateResult.getSuccessPkIds().remove(id);
                    adjustDys.remove(adjust);
                    adjustDatas.remove(id);
                    if (adjLog != null) {
                        adjLog.addErrorMsg(msg);
                    }
                }
                // Both warnings and errors go into the result; only errors affect success.
                validateResult.addErrorInfo(info);
            });
        }
    }
}
