package kd.fi.bcm.business.formula.calculate.exception;

/**
 * A formula parameter is missing or wrong.
 */
public class InvalidParamException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so the calculators catch it as a RuntimeException and set it on the formula that
     * failed.
     */
    public InvalidParamException(String message) {
        super(message);
    }
}
