// Stand-in for a media player's analytics event time: when an analytics event was taken.
package analytics;

/** The moment an analytics event belongs to. */
public final class EventInfo {
    public final long realtimeMs;

    public EventInfo(long realtimeMs) {
        this.realtimeMs = realtimeMs;
    }
}
