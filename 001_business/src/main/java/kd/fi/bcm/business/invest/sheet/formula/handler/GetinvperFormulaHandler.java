package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.List;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * GETINVPER: holder (index 3) and investee (index 4) accept HOLDER, INVESTORG or blank.
 */
public class GetinvperFormulaHandler extends OrgParamFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        List<Object> params = params(expr);
        replaceOrgParam(ctx, line, params, 3, "HOLDER");
        replaceOrgParam(ctx, line, params, 4, "INVESTORG");
        return expr;
    }

    @Override
    public String getName() {
        return "GETINVPER";
    }
}
