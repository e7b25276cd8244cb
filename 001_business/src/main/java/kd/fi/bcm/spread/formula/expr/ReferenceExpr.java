/*
 * Cell reference node, written as an optional sheet prefix followed by getCellName. The parser
 * builds it from the CELL pattern, turning the 1-based text into a 0-based row and column.
 */
package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/** A cell reference such as A1, $B$2 or Sheet1!C3; row and column are 0-based. */
public class ReferenceExpr extends Expression {

    private final String sheetName;
    private final int row;
    private final int col;
    private final boolean rowAbsolute;
    private final boolean colAbsolute;

    public ReferenceExpr(String sheetName, int row, int col, boolean rowAbsolute, boolean colAbsolute) {
        this.sheetName = sheetName;
        this.row = row;
        this.col = col;
        this.rowAbsolute = rowAbsolute;
        this.colAbsolute = colAbsolute;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    /** The reference without its sheet: $A$1. */
    public String getCellName() {
        StringBuilder letters = new StringBuilder();
        // Bijective base 26, last letter first: col 25 gives Z. For col 26, c=27 gives 'A' and
        // then c=1 gives another 'A', so the result is AA.
        for (int c = col + 1; c > 0; c = (c - 1) / 26) {
            letters.insert(0, (char) ('A' + (c - 1) % 26));
        }
        return (colAbsolute ? "$" : "") + letters + (rowAbsolute ? "$" : "") + (row + 1);
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format) {
        if (sheetName != null) {
            // Sheet names made only of letters, digits, '_' and '.' are written bare. Others are
            // quoted with inner quotes doubled, e.g. It's becomes 'It''s'!A1, which the parser
            // reads back.
            boolean quote = !sheetName.matches("[\\w.]+");
            sb.append(quote ? "'" + sheetName.replace("'", "''") + "'" : sheetName).append('!');
        }
        sb.append(getCellName());
    }
}
