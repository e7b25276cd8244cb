package kd.fi.bcm.business.formula.model;

/**
 * Adjusts a formula right after it is parsed (defaults, checks).
 */
public interface IFormulaHandle {

    /**
     * Changes the formula in place; nothing is returned.
     */
    void handle(IFormula formula);
}
