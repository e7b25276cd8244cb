package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.List;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * DESP: holder (index 5) and investee (index 6) accept HOLDER, INVESTORG or blank.
 */
public class DespFormulaHandler extends OrgParamFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        List<Object> params = params(expr);
        replaceOrgParam(ctx, line, params, 5, "HOLDER");
        replaceOrgParam(ctx, line, params, 6, "INVESTORG");
        return expr;
    }

    @Override
    public String getName() {
        return "DESP";
    }
}
