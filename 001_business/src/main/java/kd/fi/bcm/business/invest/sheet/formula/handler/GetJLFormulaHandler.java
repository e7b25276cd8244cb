/*
 * Rewrites the third parameter of GETJLENTRY into an Inv_SpecExpr call that carries the line's
 * holder and investee together with the original members, leaving the other parameters as written.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.List;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * GETJLENTRY: the dimension members (index 2) are wrapped in Inv_SpecExpr(JL_DIM, holder, investee, members), resolved when calculated.
 */
public class GetJLFormulaHandler extends OrgParamFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        List<Object> params = params(expr);
        // With two or fewer parameters nothing changes; the original parameter is read through
        // handelParam and then wrapped as the fourth argument.
        if (params.size() > 2) {
            params.set(2, InvestFormulaParseHelper.createFunctionExpr("Inv_SpecExpr",
                    "JL_DIM", line.getHolder(), line.getInvest(), handelParam(params.get(2))));
        }
        return expr;
    }

    @Override
    public String getName() {
        return "GETJLENTRY";
    }
}
