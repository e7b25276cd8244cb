/*
 * Integer literal node. The parser gives it all-digit literals up to Integer.MAX_VALUE, so leading
 * zeros drop: "007" writes back as 7.
 */
package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

public class IntExpr extends Expression {

    private final Integer value;

    public IntExpr(int value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format) {
        sb.append(value);
    }
}
