package kd.fi.bcm.business.formula.express;

import java.util.List;

/**
 * One added expression: its text rewritten with formula codes, or the error that stopped the parse.
 */
public class ExpressStatus {

    private final String parseExpr;
    private Exception exception;
    private String formula;
    private List<String> childParseExpr;

    /**
     * Starts with no error, so hasException is false until setException is called.
     */
    public ExpressStatus(String parseExpr) {
        this(parseExpr, null);
    }

    /**
     * A null exception means the parse succeeded; hasException only tests for null.
     */
    public ExpressStatus(String express, Exception exception) {
        this.parseExpr = express;
        this.exception = exception;
    }

    public String getParseExpr() {
        return parseExpr;
    }

    public boolean hasException() {
        return exception != null;
    }

    public Exception getException() {
        return exception;
    }

    /** Marks the expression failed, e.g. when it waits on a cell that waits on it. */
    public void setException(Exception exception) {
        this.exception = exception;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public List<String> getChildParseExpr() {
        return childParseExpr;
    }

    public void setChildParseExpr(List<String> childParseExpr) {
        this.childParseExpr = childParseExpr;
    }
}
