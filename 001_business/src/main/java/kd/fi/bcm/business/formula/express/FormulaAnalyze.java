package kd.fi.bcm.business.formula.express;

import kd.fi.bcm.spread.formula.expr.IntExpr;

/**
 * Reads formula parameters.
 */
public class FormulaAnalyze {

    /** The number in a year or period member: "FY2023" gives 2023, "M_M10" gives 10. */
    public static IntExpr setFYOrPeriodDefaultValue(String number) {
        // Every non-digit is dropped, so digits that are apart are joined: "A1B2" gives 12.
        String digits = number.replaceAll("\\D", "");
        if (digits.isEmpty()) {
            throw new IllegalArgumentException(String.format("no number in %s", number));
        }
        // Digits beyond int range make parseInt throw NumberFormatException.
        return new IntExpr(Integer.parseInt(digits));
    }
}
