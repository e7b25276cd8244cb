/*
 * Resolves the DESP function's holder and investee parameters in place, using the shared rule of
 * OrgParamFormulaHandler.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * DESP: holder (index 5) and investee (index 6) accept HOLDER, INVESTORG or blank.
 */
public class DespFormulaHandler extends OrgParamFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        // Index 5 is the holder and 6 the investee; a call with six parameters gets only its
        // holder resolved, and one with five or fewer gets neither.
        return replaceHolderAndInvestee(ctx, line, expr, 5);
    }

    @Override
    public String getName() {
        return "DESP";
    }
}
