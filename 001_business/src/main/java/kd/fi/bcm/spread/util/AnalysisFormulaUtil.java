/*
 * Turns formula text into an expression tree through the parser helper, and walks that tree to
 * hand each function call to a caller's handler.
 */
package kd.fi.bcm.spread.util;

import java.util.function.Consumer;

import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

public class AnalysisFormulaUtil {

    public static Expression parseExpression(String formula) {
        return ExcelFormulaPaserHelper.parse(formula);
    }

    /** Hands every function call of the tree to the handler, inner calls first. */
    public static void handleExpression(Expression expr, Consumer<Expression> handler) {
        // Operators are only passed through, left side before right, so calls reach the handler in
        // the order they appear in the text.
        if (expr instanceof BinaryOperationExpr) {
            handleExpression(((BinaryOperationExpr) expr).getLeft(), handler);
            handleExpression(((BinaryOperationExpr) expr).getRight(), handler);
        } else if (expr instanceof UnaryOperationExpr) {
            handleExpression(((UnaryOperationExpr) expr).getOperand(), handler);
        } else if (expr instanceof FunctionExpr) {
            // Parameters that are not expressions are skipped. A node that is neither an operator
            // nor a call, such as a literal at the top, gets no handler call at all.
            for (Object p : ((FunctionExpr) expr).getParameters()) {
                if (p instanceof Expression) {
                    handleExpression((Expression) p, handler);
                }
            }
            handler.accept(expr);
        }
    }
}
