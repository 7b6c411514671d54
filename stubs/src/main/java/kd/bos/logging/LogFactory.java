// Stand-in for the host's log factory: every logger writes to the console.
package kd.bos.logging;

import java.io.PrintStream;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new ConsoleLog(type.getSimpleName());
    }

    private static final class ConsoleLog implements Log {
        private final String name;

        ConsoleLog(String name) {
            this.name = name;
        }

        private void print(PrintStream out, String level, String format, Object... args) {
            Throwable thrown = null;
            StringBuilder sb = new StringBuilder();
            int arg = 0;
            int from = 0;
            int at;
            while ((at = format.indexOf("{}", from)) >= 0 && args != null && arg < args.length) {
                sb.append(format, from, at).append(args[arg++]);
                from = at + 2;
            }
            sb.append(format.substring(from));
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                thrown = (Throwable) args[args.length - 1];
            }
            out.println("[" + level + "] " + name + " - " + sb);
            if (thrown != null) {
                // Only the throwable's toString line is printed here, with no stack trace, unlike
                // the host's logger, which writes the stack trace.
                out.println("    " + thrown);
            }
        }

        public void info(String msg) {
            print(System.out, "INFO", msg);
        }

        public void info(String format, Object... args) {
            print(System.out, "INFO", format, args);
        }

        /**
         * Always true in this stub, unlike the host's logger, which reports whether its configured
         * level lets info through.
         */
        public boolean isInfoEnabled() {
            return true;
        }

        public void debug(String msg) {
            print(System.out, "DEBUG", msg);
        }

        public void error(String msg) {
            print(System.err, "ERROR", msg);
        }

        public void error(Throwable t) {
            print(System.err, "ERROR", String.valueOf(t));
        }

        public void error(String msg, Throwable t) {
            print(System.err, "ERROR", msg, t);
        }

        public void error(String format, Object... args) {
            print(System.err, "ERROR", format, args);
        }
    }
}
