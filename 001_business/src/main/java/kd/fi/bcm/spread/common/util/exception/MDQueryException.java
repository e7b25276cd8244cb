/*
 * An unchecked exception, so callers need not declare it; the two-argument form keeps the
 * underlying cause.
 */
package kd.fi.bcm.spread.common.util.exception;

/** A failed multidimensional (cube) query. */
public class MDQueryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MDQueryException(String message) {
        super(message);
    }

    public MDQueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
