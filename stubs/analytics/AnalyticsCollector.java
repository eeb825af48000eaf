// Stand-in for a media player's analytics collector: stamps events and hands them to its listeners.
package analytics;

import android.os.SystemClock;

import player.ListenerSet;

/** Collects player analytics events and delivers each one to every registered listener. */
public final class AnalyticsCollector {
    public final ListenerSet listeners = new ListenerSet();

    /** Event info for an event happening now. */
    public EventInfo currentEventInfo() {
        return new EventInfo(SystemClock.elapsedRealtime());
    }

    /** Delivers event under eventId; the event itself carries info. */
    public void sendEvent(EventInfo info, int eventId, Object event) {
        listeners.send(eventId, event);
    }
}
