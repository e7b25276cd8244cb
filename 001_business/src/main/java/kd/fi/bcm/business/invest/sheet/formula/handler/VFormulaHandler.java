/*
 * Handles V formulas: dealFormula returns whatever the inherited replaceDimMembers gives for the
 * context, line and expression, so member replacement is changed in OrgParamFormulaHandler, which
 * the P handler shares.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * V(dim.member, ...): special members (HolderOrg, InvestOrg, $INVESTORGEC ...) become the line's values.
 */
public class VFormulaHandler extends OrgParamFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return replaceDimMembers(ctx, line, expr);
    }

    @Override
    public String getName() {
        return "V";
    }
}
