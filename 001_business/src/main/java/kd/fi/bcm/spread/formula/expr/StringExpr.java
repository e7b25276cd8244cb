package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/** A text literal, written in double quotes (an inner quote doubled). */
public class StringExpr extends Expression {

    private final String value;

    public StringExpr(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format) {
        // A null value writes an empty pair of quotes rather than failing.
        sb.append('"').append(value == null ? "" : value.replace("\"", "\"\"")).append('"');
    }
}
