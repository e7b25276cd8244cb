package kd.fi.bcm.business.formula.calculate;

import java.util.List;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;

/**
 * Computes one batch of formulas of one type.
 */
public interface ICalculateHandle<T extends IFormula> {

    /**
     * Must come before calculate, which reads the context and list given here.
     */
    void initEvn(ICalContext ctx, List<T> formulaList);

    void calculate();
}
