package kd.fi.bcm.business.formula.calculate;

import java.util.List;

import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.formula.model.value.ICollectStableResultHandle;

/**
 * In a multi-member calculation a single formula takes its value from the results already
 * collected for the batch: the stable results first, then the per-row results.
 */
public class CollectCalculate extends AbstractCalculate<IFormula> {

    @Override
    protected void execCalculate(List<IFormula> formulas) {
        // Needs a context: initEvn must have been given a non-null one.
        ICollectStableResultHandle stable = _ctx.getCollectStableResultHandle();
        ICollectResultHandle handle = _ctx.getCollectResultHandle();
        for (IFormula f : formulas) {
            // Stable results win; a formula found in neither handle keeps its current value.
            if (stable != null && stable.contains(f)) {
                f.setValue(stable.handle(f));
            } else if (handle != null) {
                f.setValue(handle.handle(f));
            }
        }
    }

    @Override
    protected void initFormula() {
    }
}
