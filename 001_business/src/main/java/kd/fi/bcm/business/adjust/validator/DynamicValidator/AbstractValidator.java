package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.scheme.SchemeContext;

/**
 * A check of adjustment vouchers: {@link #beforeValidate()} once, then
 * {@link #validateSingle(DynamicObject, List)} for each voucher with its entries; messages added
 * for a voucher fail it (or only warn, as the executor decides).
 */
public abstract class AbstractValidator {

    private AdjustOperationContext ctx;
    private List<DynamicObject> adjustDys;
    /**
     * Keyed by voucher, in the order of each voucher's first message. Cleared on every validate
     * call, so the returned map must be used before the next call.
     */
    private final Map<DynamicObject, List<String>> messages = new LinkedHashMap<>();

    /** Runs the check over the vouchers; returns the messages by voucher. */
    public Map<DynamicObject, List<String>> validate(AdjustOperationContext ctx, List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDatas) {
        // Per-call state lives in the instance, so one validator must not run on two calls at
        // once.
        this.ctx = ctx;
        this.adjustDys = adjustDys;
        messages.clear();
        // beforeValidate is skipped when there are no vouchers.
        if (!adjustDys.isEmpty()) {
            beforeValidate();
            // Loops over a copy, so the list can change while validating without breaking the
            // loop.
            for (DynamicObject adjust : new ArrayList<>(adjustDys)) {
                List<DynamicObject> entries = adjustDatas.get(adjust.getLong("id"));
                // A voucher without entries gets an empty list, never null.
                validateSingle(adjust, entries == null ? new ArrayList<>() : entries);
            }
        }
        return messages;
    }

    protected void beforeValidate() {
    }

    protected abstract void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList);

    protected void addErrorMessage(DynamicObject adjust, String message) {
        messages.computeIfAbsent(adjust, k -> new ArrayList<>()).add(message);
    }

    protected AdjustOperationContext getCtx() {
        return ctx;
    }

    protected SchemeContext getSctx() {
        return ctx.getSctx();
    }

    /** The key the validator is known by; the class name unless a subclass names it. */
    protected String getValidatorKey() {
        return getClass().getSimpleName();
    }

    protected List<DynamicObject> getAdjustDys() {
        return adjustDys;
    }

    protected long getModelId() {
        return ctx.getModelId();
    }

    protected String getModelNum() {
        return ctx.getModelNum();
    }

    /**
     * Boxed from the context; 0 when the scenario is unset.
     */
    protected Long getScene() {
        return ctx.getScenarioId();
    }

    protected Long getYear() {
        return ctx.getFyId();
    }

    protected Long getPeriod() {
        return ctx.getPeriodId();
    }
}
