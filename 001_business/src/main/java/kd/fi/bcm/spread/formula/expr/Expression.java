/*
 * Base of the formula tree: output wraps each node's write between the format's beforeOutput and
 * afterOutput hooks. Children written through output get the hooks too. toString uses PLAIN, whose
 * hooks add nothing and whose formatOP returns the operator unchanged.
 */
package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/** A node of a parsed spreadsheet formula; toString gives the formula text back. */
public abstract class Expression {

    static final ICustomerFormat PLAIN = new ICustomerFormat() {
        @Override
        public void beforeOutput(Expression ex, StringBuffer sb) {
        }

        @Override
        public void afterOutput(Expression ex, StringBuffer sb) {
        }

        @Override
        public String formatOP(String op) {
            return op;
        }
    };

    public void output(StringBuffer sb) {
        output(sb, PLAIN);
    }

    public void output(StringBuffer sb, ICustomerFormat format) {
        format.beforeOutput(this, sb);
        write(sb, format);
        format.afterOutput(this, sb);
    }

    protected abstract void write(StringBuffer sb, ICustomerFormat format);

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        output(sb);
        return sb.toString();
    }
}
