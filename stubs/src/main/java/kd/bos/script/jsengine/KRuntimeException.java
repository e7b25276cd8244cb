// Stand-in for the host platform's kd.bos.script.jsengine.KRuntimeException: an error raised while a script runs.
package kd.bos.script.jsengine;

public class KRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KRuntimeException(String message) {
        super(message);
    }
}
