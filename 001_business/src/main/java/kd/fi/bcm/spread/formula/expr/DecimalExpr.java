package kd.fi.bcm.spread.formula.expr;

import java.math.BigDecimal;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/** A number literal that is not a plain int: 0.5, 1E3, 12345678901. */
public class DecimalExpr extends Expression {

    private final BigDecimal value;

    public DecimalExpr(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format) {
        // toPlainString keeps the exponent out of the text: 1E3 is written 1000, not 1E+3.
        sb.append(value.toPlainString());
    }
}
