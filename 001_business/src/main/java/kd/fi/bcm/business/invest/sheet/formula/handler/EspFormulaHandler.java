/*
 * Overwrites the ESP function's holder and investee parameters with the line's own numbers,
 * whatever the formula wrote there.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.List;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * ESP: the holder (index 5) and investee (index 6) are always those of the line.
 */
public class EspFormulaHandler extends OrgParamFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        List<Object> params = params(expr);
        // Only calls with at least seven parameters are touched and a shorter call comes back
        // unchanged; the parameter list is edited in place, so the same expression object is
        // returned.
        if (params.size() >= 7) {
            params.set(5, new StringExpr(line.getHolder()));
            params.set(6, new StringExpr(line.getInvest()));
        }
        return expr;
    }

    @Override
    public String getName() {
        return "ESP";
    }
}
