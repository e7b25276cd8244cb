/*
 * Node with an operator code and two operands. write prints left, then the operator passed through
 * format.formatOP, then right, and writeOperand wraps a child binary node in brackets when
 * priority rules need it.
 */
package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

public class BinaryOperationExpr extends OperationExpr {

    private Expression left;
    private Expression right;

    public BinaryOperationExpr(int operationType) {
        super(operationType);
    }

    public Expression getLeft() {
        return left;
    }

    public void setLeft(Expression left) {
        this.left = left;
    }

    public Expression getRight() {
        return right;
    }

    public void setRight(Expression right) {
        this.right = right;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format) {
        writeOperand(sb, format, left, false);
        sb.append(format.formatOP(getOperation()));
        writeOperand(sb, format, right, true);
    }

    private void writeOperand(StringBuffer sb, ICustomerFormat format, Expression operand, boolean isRight) {
        boolean bracket = false;
        // Only binary children are tested; other operands print bare. E.g. MINUS(a, PLUS(b,c)):
        // needBracket finds equal priority, but the right-side rule adds brackets to give a-(b+c).
        // PLUS(a, PLUS(b,c)) prints a+b+c, MULTIPLY(PLUS(a,b),c) prints (a+b)*c, and POWER(a,
        // POWER(b,c)) prints a^(b^c).
        if (operand instanceof BinaryOperationExpr) {
            BinaryOperationExpr child = (BinaryOperationExpr) operand;
            // a-(b+c), a/(b*c): a right operand of the same priority keeps its brackets unless the
            // operator is + or *.
            bracket = format.needBracket(this, child) || isRight
                    && OperationType.comparePRI(getOperationType(), child.getOperationType()) == 0
                    && getOperationType() != OperationType.PLUS && getOperationType() != OperationType.MULTIPLY;
        }
        if (bracket) {
            sb.append('(');
        }
        operand.output(sb, format);
        if (bracket) {
            sb.append(')');
        }
    }
}
