/*
 * Writes start in full, including its sheet, through its own output, then only end's cell name. So
 * Sheet1!A1:B2 keeps a single sheet prefix, and end's sheet is never written.
 */
package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/** A cell range start:end, e.g. A1:B3 or Sheet1!A1:B3. */
public class AreaExpr extends Expression {

    private final ReferenceExpr start;
    private final ReferenceExpr end;

    public AreaExpr(ReferenceExpr start, ReferenceExpr end) {
        this.start = start;
        this.end = end;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format) {
        start.output(sb, format);
        sb.append(':').append(end.getCellName());
    }
}
