package kd.fi.bcm.business.adjust.formula.handler;

import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * Rewrites one named function of an adjustment template formula before it is calculated.
 */
public abstract class AbstractFormulaHandler {

    /**
     * Returns the expression that takes expr's place. Returning expr itself leaves the formula
     * unchanged.
     */
    public abstract Expression dealFormula(AdjustOperationContext ctx, Expression expr, CalcLine line);

    /** The function name handled, upper case. */
    public abstract String getName();

    protected String handelParam(Object p) {
        return InvestFormulaParseHelper.handelParam(p);
    }
}
