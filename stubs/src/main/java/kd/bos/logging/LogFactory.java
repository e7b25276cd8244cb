// Stand-in for the host platform's kd.bos.logging.LogFactory: loggers that write to stderr.
package kd.bos.logging;

import java.time.LocalDateTime;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new StdErrLog(type.getName());
    }

    private static final class StdErrLog implements Log {
        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        private void write(String level, String msg, Throwable t) {
            synchronized (System.err) {
                System.err.println(LocalDateTime.now() + " " + level + " [" + Thread.currentThread().getName() + "] " + name + " - " + msg);
                if (t != null) {
                    t.printStackTrace(System.err);
                }
            }
        }

        /**
         * Answers true whatever the level, and every message goes to stderr, unlike the platform's
         * logger, whose enabled levels come from its logging configuration.
         */
        public boolean isInfoEnabled() {
            return true;
        }

        public void info(String msg) {
            write("INFO", msg, null);
        }

        public void warn(String msg) {
            write("WARN", msg, null);
        }

        public void error(String msg) {
            write("ERROR", msg, null);
        }

        public void error(Throwable t) {
            write("ERROR", String.valueOf(t), t);
        }

        public void error(String msg, Throwable t) {
            write("ERROR", msg, t);
        }

        public void error(String format, Object... args) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int i = 0;
            int at;
            while ((at = format.indexOf("{}", from)) >= 0 && i < args.length) {
                sb.append(format, from, at).append(args[i++]);
                from = at + 2;
            }
            sb.append(format.substring(from));
            Throwable t = i < args.length && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
            write("ERROR", sb.toString(), t);
        }
    }
}
