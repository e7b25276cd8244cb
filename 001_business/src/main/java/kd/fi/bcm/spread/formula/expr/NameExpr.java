package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/** A bare name: a variable, a formula key, TRUE/FALSE. */
public class NameExpr extends Expression {

    private final String name;

    public NameExpr(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format) {
        // Written verbatim, with no quoting, so the name must already be valid formula text.
        sb.append(name);
    }
}
