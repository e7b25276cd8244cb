// Stand-in for the host platform's kd.bos.logging.Log: the logger interface the module calls.
package kd.bos.logging;

public interface Log {
    boolean isInfoEnabled();

    void info(String msg);

    void warn(String msg);

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);

    /** {@code {}} placeholders take the arguments in turn. */
    void error(String format, Object... args);
}
