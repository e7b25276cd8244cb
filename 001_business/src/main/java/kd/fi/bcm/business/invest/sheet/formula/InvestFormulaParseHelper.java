/*
 * Routes parsed spreadsheet formula nodes to the handler that rewrites them. A static registry
 * maps handler names to handlers and is filled once in the static initializer. The two tree walks
 * both delegate to AdjustFormulaParseHelper.walkExpress with a callback that picks a handler for
 * each node. The normal walk sends references to the reference handler and functions to the
 * handler registered under the function name, falling back to the default handler. The float walk
 * sends references, areas and functions to fixed handlers. Small builders create binary and
 * function nodes, parse text into expressions and clean raw parameters.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.invest.sheet.formula.handler.AbstractFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.AreaFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.DefaultInvestFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.DespFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.EspFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.GetJLFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.GetinvactFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.GetinvperFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.IFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.PFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.RefFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.VFormulaHandler;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class InvestFormulaParseHelper {

    /**
     * Keyed by each handler's getName(); entries are only ever added, and a later handler with an
     * already used name never replaces the first.
     */
    private static final Map<String, IFormulaHandler> registerFormulaHandler = new HashMap<>(16);
    /**
     * These three handlers are shared instances used directly by the walks, bypassing the
     * registry.
     */
    private static final AreaFormulaHandler areaHandler = new AreaFormulaHandler();
    private static final RefFormulaHandler refHandler = new RefFormulaHandler();
    private static final DefaultInvestFormulaHandler defaultHandler = new DefaultInvestFormulaHandler();

    static {
        // Order matters only when two handlers report the same name, because the one registered
        // first is kept.
        registerFormulaHandler(new EspFormulaHandler());
        registerFormulaHandler(new VFormulaHandler());
        registerFormulaHandler(new PFormulaHandler());
        registerFormulaHandler(new GetinvperFormulaHandler());
        registerFormulaHandler(new GetinvactFormulaHandler());
        registerFormulaHandler(new DespFormulaHandler());
        registerFormulaHandler(new GetJLFormulaHandler());
    }

    private InvestFormulaParseHelper() {
        throw new IllegalStateException("Utility class");
    }


    /**
     * 注册公式处理器
     *
     * @param formulaHandler
     */
    public static void registerFormulaHandler(AbstractFormulaHandler formulaHandler) {
        // computeIfAbsent leaves an existing entry untouched, so registering a duplicate name is
        // silently ignored rather than overriding the earlier handler.
        registerFormulaHandler.computeIfAbsent(formulaHandler.getName(), key -> formulaHandler);
    }

    /**
     * 遍历表达式
     *
     * @param ctx
     * @param expression
     * @return
     */
    public static Expression walkFloatExpress(InvestFormulaContext ctx, Expression expression, InvCalcLine line) {
        // Unlike the normal walk, area nodes get their own handler here, and every function node
        // goes to the default handler whatever its name, so registered handlers are not consulted
        // in a float walk.
        return AdjustFormulaParseHelper.walkExpress(expression, expr -> {
            if (expr instanceof ReferenceExpr) {
                return refHandler.dealFloatFormula(ctx, expr, line);
            }
            if (expr instanceof AreaExpr) {
                return areaHandler.dealFloatFormula(ctx, expr, line);
            }
            if (expr instanceof FunctionExpr) {
                return defaultHandler.dealFloatFormula(ctx, expr, line);
            }
            return expr;
        });
    }

    /**
     * 遍历表达式
     *
     * @param ctx
     * @param expression
     * @return
     */
    public static Expression walkExpress(InvestFormulaContext ctx, Expression expression, InvCalcLine line) {
        return AdjustFormulaParseHelper.walkExpress(expression, expr -> {
            if (expr instanceof ReferenceExpr) {
                expr = refHandler.dealFormula(ctx, expr, line);
            } else if (expr instanceof FunctionExpr) {
                // The function name is used exactly as stored on the node, with no case change; an
                // unregistered name falls back to defaultHandler, which only walks the parameters.
                expr = registerFormulaHandler.getOrDefault(((FunctionExpr) expr).getFuncionName(), defaultHandler).dealFormula(ctx, expr, line);
            }
            return expr;
        });
    }

    /**
     * 遍历公式
     *
     * @param f
     */
    public static void walkBeforeCalExpress(ICalContext _ctx, IFormula f) {
        // The name is upper-cased with Locale.ENGLISH so the lookup does not change with the
        // default locale; unknown names get the default handler, whose before-calculation step
        // does nothing.
        registerFormulaHandler.getOrDefault(f.getName().toUpperCase(Locale.ENGLISH), defaultHandler).dealBeforeCalFormula(_ctx, f);
    }

    public static BinaryOperationExpr createBinaryOperationExpr(int operType, Expression left, Expression right) {
        BinaryOperationExpr expr = new BinaryOperationExpr(operType);
        expr.setLeft(left);
        expr.setRight(right);
        return expr;
    }

    /**
     * Each argument becomes one parameter: null becomes an empty string literal and a String
     * becomes a string literal without parsing. An Expression is added as it is, and anything else
     * is parsed from its toString(). For example, createFunctionExpr("F", "A1", 5) yields
     * StringExpr("A1") and the expression parsed from "5".
     */
    public static FunctionExpr createFunctionExpr(String funcName, Object... exprsParms) {
        FunctionExpr functionExpr = new FunctionExpr(funcName);
        for (Object exprsParm : exprsParms) {
            if (exprsParm == null) {
                functionExpr.getParameters().add(new StringExpr(""));
            } else if (exprsParm instanceof String) {
                functionExpr.getParameters().add(new StringExpr(exprsParm.toString()));
            } else if (exprsParm instanceof Expression) {
                functionExpr.getParameters().add(exprsParm);
            } else {
                functionExpr.getParameters().add(parseFormula(exprsParm.toString()));
            }
        }
        return functionExpr;
    }


    /**
     * 解析公式
     *
     * @param formula
     * @return
     */
    public static Expression parseFormula(String formula) {
        Expression expr_Temp = null;
        try {
            // A parse failure does not propagate; the caller gets a StringExpr holding a localized
            // message with the formula and the error text, so a returned expression does not prove
            // the parse succeeded.
            expr_Temp = ExcelFormulaPaserHelper.parse(formula);
        } catch (Throwable e) {
            return new StringExpr(String.format(ResManager.loadKDString("公式%1$s解析失败，失败原因：%2$s", "AbstractFormulaHandler_1",
                    "fi-bcm-business", new Object[0]), formula, ThrowableHelper.toString(e)));
        }
        return expr_Temp;
    }

    public static String handelParam(Object p) {
        // Returns "" for null, otherwise the trimmed text with every double quote removed, e.g. `
        // "ABC" ` becomes ABC.
        return p == null ? "" : p.toString().trim().replace("\"", "");
    }

}
