/*
 * Fallback handler for any function without a registered handler. For a function node it walks
 * each Expression parameter with the same walk kind (float or normal) and stores each result back
 * at its original position. Non-expression parameters and non-function nodes are left as they are.
 * Its name is the fully qualified class name.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.List;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

public class DefaultInvestFormulaHandler extends AbstractFormulaHandler {


    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return dealFormula(ctx, expr, line, false);
    }

    @Override
    public Expression dealFloatFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return dealFormula(ctx, expr, line, true);
    }

    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line, boolean isFloatWalk) {
        if (expr instanceof FunctionExpr) {
            List<Object> params = ((FunctionExpr) expr).getParameters();
            // An indexed set keeps each rewritten parameter at its original position;
            // non-Expression entries such as plain values are skipped untouched.
            for (int i = 0; i < params.size(); i++) {
                Object childExpr = params.get(i);
                if (childExpr instanceof Expression) {
                    params.set(i, walkExpress(ctx, (Expression) childExpr, line, isFloatWalk));
                }
            }
            ((FunctionExpr) expr).setParameters(params);
        }
        return expr;
    }

    @Override
    public String getName() {
        // Being the class name, this cannot collide with the short function names that registered
        // handlers are keyed by.
        return getClass().getName();
    }
}
