/*
 * Shared base of operator nodes: it stores the int code and gets the operator text from
 * OperationType, e.g. code 8 gives "<>".
 */
package kd.fi.bcm.spread.formula.expr;

public abstract class OperationExpr extends Expression {

    private final int operationType;

    protected OperationExpr(int operationType) {
        this.operationType = operationType;
    }

    public int getOperationType() {
        return operationType;
    }

    public String getOperation() {
        return OperationType.getOperation(operationType);
    }
}
