package kd.fi.bcm.business.adjust.formula;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import kd.fi.bcm.business.adjust.formula.handler.AbstractFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.VFormulaHandler;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.innertrade.report.IntrCalculateFormulaHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * Walks a parsed template formula and lets the handler registered for each function rewrite it.
 */
public class AdjustFormulaParseHelper {

    /**
     * Maps handler name to handler. It is filled once in the static block and only read
     * afterwards. A second handler with the same name would replace the first.
     */
    private static final Map<String, AbstractFormulaHandler> HANDLERS = new HashMap<>(4);

    static {
        register(new VFormulaHandler());
    }

    private AdjustFormulaParseHelper() {
    }

    private static void register(AbstractFormulaHandler handler) {
        HANDLERS.put(handler.getName(), handler);
    }

    /** Post-order walk: arguments first, then the node itself through fDeal. */
    public static Expression walkExpress(Expression expr, Function<Expression, Expression> fDeal) {
        return IntrCalculateFormulaHelper.walkExpress(expr, fDeal);
    }

    /** Rewrites the functions of the expression that have a handler; others stay as they are. */
    public static Expression parseExpress(AdjustOperationContext ctx, Expression expression, CalcLine line) {
        return walkExpress(expression, expr -> {
            if (expr instanceof FunctionExpr) {
                // Upper-cased with Locale.ENGLISH, so the lookup ignores the case written in the
                // formula and does not depend on the default locale.
                AbstractFormulaHandler handler = HANDLERS.get(((FunctionExpr) expr).getFuncionName().toUpperCase(Locale.ENGLISH));
                if (handler != null) {
                    // The handler's result replaces the node. Its arguments have already been
                    // rewritten.
                    return handler.dealFormula(ctx, expr, line);
                }
            }
            return expr;
        });
    }
}
