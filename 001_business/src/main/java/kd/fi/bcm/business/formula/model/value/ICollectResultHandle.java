package kd.fi.bcm.business.formula.model.value;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * Gives a formula its value from the results collected for the current row.
 */
public interface ICollectResultHandle {

    /**
     * Called for one formula at a time against the current row's results.
     */
    Object handle(IFormula formula);
}
