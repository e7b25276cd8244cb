package kd.fi.bcm.spread.formula;

import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.OperationType;

/** Hooks for writing an expression tree back to text. */
public interface ICustomerFormat {

    void beforeOutput(Expression ex, StringBuffer sb);

    void afterOutput(Expression ex, StringBuffer sb);

    String formatOP(String op);

    /** Whether the operand expression of myself is written in brackets. */
    default boolean needBracket(BinaryOperationExpr myself, BinaryOperationExpr expression) {
        // True only when myself binds tighter than the operand, as with the b+c under a*(b+c);
        // equal priority gives false.
        return OperationType.comparePRI(myself.getOperationType(), expression.getOperationType()) > 0;
    }
}
