// Stand-in for a library's log formatting helper.
package logging;

/** Formats a value for a log line. */
public final class LogFormat {
    public static String format(Object value) {
        return String.valueOf(value);
    }
}
