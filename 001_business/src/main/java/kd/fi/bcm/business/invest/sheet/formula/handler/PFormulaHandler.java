/*
 * Handles P formulas by passing the context, line and expression to the inherited
 * replaceDimMembers and returning its result; the code matches VFormulaHandler's, and only the
 * name from getName differs.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * P(dim.member, ...): special members become the line's values, as in V.
 */
public class PFormulaHandler extends OrgParamFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return replaceDimMembers(ctx, line, expr);
    }

    @Override
    public String getName() {
        return "P";
    }
}
