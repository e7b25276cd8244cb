package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.List;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * Shared steps of the named handlers: holder and investee parameters (blank means the line's own
 * company) and "dim.member" parameters whose member is a special sign are resolved against the
 * line; nested expressions are walked.
 */
abstract class OrgParamFormulaHandler extends AbstractFormulaHandler {

    protected List<Object> params(Expression expr) {
        // Every handler here goes through this cast, so they apply only to function expressions;
        // any other expression fails with a ClassCastException.
        return ((FunctionExpr) expr).getParameters();
    }

    /** Resolves the holder parameter at the index and the investee parameter after it. */
    protected Expression replaceHolderAndInvestee(InvestFormulaContext ctx, InvCalcLine line, Expression expr, int index) {
        List<Object> params = params(expr);
        replaceOrgParam(ctx, line, params, index, "HOLDER");
        replaceOrgParam(ctx, line, params, index + 1, "INVESTORG");
        return expr;
    }

    private void replaceOrgParam(InvestFormulaContext ctx, InvCalcLine line, List<Object> params, int index, String defaultSign) {
        // A parameter that was never written is not added, so the default sign applies only to a
        // blank one.
        if (params.size() <= index) {
            return;
        }
        String value = handelParam(params.get(index));
        // A blank value falls back to the default sign, so an omitted holder or investee means the
        // line's own company.
        params.set(index, new StringExpr(walkSpecialExpress(ctx, value.isEmpty() ? defaultSign : value, line)));
    }

    protected Expression replaceDimMembers(InvestFormulaContext ctx, InvCalcLine line, Expression expr) {
        List<Object> params = params(expr);
        for (int i = 0; i < params.size(); i++) {
            Object p = params.get(i);
            if (p instanceof StringExpr) {
                String text = handelParam(p);
                int dot = text.indexOf('.');
                // Needs a dimension name before the dot; text without a dot, or starting with one,
                // is kept as written. Only what follows the first dot is resolved:
                // "Entity.HolderOrg" keeps "Entity." and resolves "HolderOrg".
                if (dot > 0) {
                    String memb = text.substring(dot + 1);
                    // HolderOrg is matched in any case and swapped for the HOLDERORG constant;
                    // every other member is passed on as written.
                    String sign = "HOLDERORG".equalsIgnoreCase(memb) ? HOLDERORG : memb;
                    params.set(i, new StringExpr(text.substring(0, dot + 1) + walkSpecialExpress(ctx, sign, line)));
                }
            } else if (p instanceof Expression) {
                // Nested expressions are walked so special members inside inner functions are
                // resolved too.
                params.set(i, walkExpress(ctx, (Expression) p, line));
            }
        }
        return expr;
    }
}
