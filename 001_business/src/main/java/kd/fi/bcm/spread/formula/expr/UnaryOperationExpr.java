/*
 * Holds a sign operator and the one expression it applies to, and writes them back as formula
 * text, letting the format render the operator.
 */
package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/** A sign in front of its operand: -x, +x. */
public class UnaryOperationExpr extends OperationExpr {

    private Expression operand;

    public UnaryOperationExpr(int operationType, Expression operand) {
        super(operationType);
        this.operand = operand;
    }

    public Expression getOperand() {
        return operand;
    }

    public void setOperand(Expression operand) {
        this.operand = operand;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format) {
        sb.append(format.formatOP(getOperation()));
        // Only a binary operand gets brackets, so -(a+b) keeps its grouping, while a function call
        // or a literal is written straight after the sign.
        boolean bracket = operand instanceof BinaryOperationExpr;
        if (bracket) {
            sb.append('(');
        }
        operand.output(sb, format);
        if (bracket) {
            sb.append(')');
        }
    }
}
