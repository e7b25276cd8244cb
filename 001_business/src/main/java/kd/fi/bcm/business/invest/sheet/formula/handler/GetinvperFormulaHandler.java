/*
 * Resolves GETINVPER's holder and investee parameters in place; a blank value falls back to HOLDER
 * or INVESTORG before walkSpecialExpress resolves it.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * GETINVPER: holder (index 3) and investee (index 4) accept HOLDER, INVESTORG or blank.
 */
public class GetinvperFormulaHandler extends OrgParamFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        // Index 3 is the holder and 4 the investee; with three or fewer parameters the call is
        // returned unchanged.
        return replaceHolderAndInvestee(ctx, line, expr, 3);
    }

    @Override
    public String getName() {
        return "GETINVPER";
    }
}
