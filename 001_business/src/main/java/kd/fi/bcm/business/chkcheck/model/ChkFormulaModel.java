package kd.fi.bcm.business.chkcheck.model;

/**
 * A check formula: its number, the two sides, the comparison and the allowed difference.
 */
public class ChkFormulaModel {

    private final String number;
    private final String leftFormula;
    private final String rightFormula;
    private final String operator;
    private final java.math.BigDecimal allowAmount;

    public ChkFormulaModel(String number, String leftFormula, String rightFormula, String operator, java.math.BigDecimal allowAmount) {
        this.number = number;
        this.leftFormula = leftFormula;
        this.rightFormula = rightFormula;
        this.operator = operator;
        this.allowAmount = allowAmount;
    }

    public String getNumber() {
        return number;
    }

    public String getLeftFormula() {
        return leftFormula;
    }

    public String getRightFormula() {
        return rightFormula;
    }

    public String getOperator() {
        return operator;
    }

    public java.math.BigDecimal getAllowAmount() {
        return allowAmount;
    }
}
