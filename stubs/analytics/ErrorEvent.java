// Stand-in for a media player's analytics event carrying an error.
package analytics;

/** An analytics event with the error that caused it; flag is passed through as given. */
public final class ErrorEvent {
    public final EventInfo info;
    public final Exception error;
    public final int flag;

    public ErrorEvent(EventInfo info, Exception error, int flag) {
        this.info = info;
        this.error = error;
        this.flag = flag;
    }
}
