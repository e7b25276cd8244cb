package kd.fi.bcm.business.formula.model.value;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * Gives a formula its value from results that stay the same for every row of the batch.
 */
public interface ICollectStableResultHandle {

    /**
     * Whether these batch-wide results hold a value for the formula.
     */
    boolean contains(IFormula formula);

    Object handle(IFormula formula);
}
