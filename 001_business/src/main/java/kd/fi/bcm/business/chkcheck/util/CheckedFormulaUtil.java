package kd.fi.bcm.business.chkcheck.util;

/**
 * Kinds of check formulas.
 */
public class CheckedFormulaUtil {

    /** A judging formula decides by a function (IF, AND, OR, NOT) rather than by comparing two sides. */
    public static boolean isJudgeFormula(String upperFormula) {
        // Upper-case text is expected. Leading blanks are ignored, but a blank before the bracket,
        // as in "IF (", does not match.
        String f = upperFormula.trim();
        return f.startsWith("IF(") || f.startsWith("AND(") || f.startsWith("OR(") || f.startsWith("NOT(");
    }
}
