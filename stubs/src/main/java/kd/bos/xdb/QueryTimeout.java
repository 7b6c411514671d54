// Stand-in for the host's query timeout scope; statements in the scope get the timeout.
package kd.bos.xdb;

public class QueryTimeout implements AutoCloseable {
    private static final ThreadLocal<Integer> SECONDS = new ThreadLocal<>();
    private final Integer previous;

    public QueryTimeout(int seconds) {
        previous = SECONDS.get();
        SECONDS.set(seconds);
    }

    /** The timeout in seconds of this thread's scope, 0 when none. */
    public static int current() {
        Integer seconds = SECONDS.get();
        return seconds == null ? 0 : seconds;
    }

    @Override
    public void close() {
        if (previous == null) {
            SECONDS.remove();
        } else {
            SECONDS.set(previous);
        }
    }
}
