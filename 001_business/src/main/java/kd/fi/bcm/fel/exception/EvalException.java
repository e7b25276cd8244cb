package kd.fi.bcm.fel.exception;

/** An expression that cannot be evaluated. */
public class EvalException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so evaluation callers need not declare it.
     */
    public EvalException(String message) {
        super(message);
    }
}
