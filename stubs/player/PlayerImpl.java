// Stand-in for a media player's public side: its state, pending updates and listeners.
package player;

import java.util.ArrayList;
import java.util.List;

import analytics.AnalyticsCollector;
import core.MediaTimeline;

/** Holds the playback state that DispatchTask kind 2 updates. */
public final class PlayerImpl {
    public final AnalyticsCollector analytics;
    public final ListenerSet listeners = new ListenerSet();
    /** Scratch period filled by MediaTimeline.getPeriod. */
    public final MediaTimeline.Period period = new MediaTimeline.Period();
    /** One SourceSnapshot per playlist item. */
    public final List snapshots = new ArrayList();
    public PlayerState state;
    public int pendingAcks;
    public boolean hasPendingDiscontinuity;
    public int pendingReason;
    public int maskIndex = -1;
    public long maskPositionMs;

    public PlayerImpl(AnalyticsCollector analytics, PlayerState state) {
        this.analytics = analytics;
        this.state = state;
    }

    /**
     * Makes state current. With a position discontinuity (seek) the listeners get event 11 with a
     * ListenerEvent of the discontinuity reason and the new position.
     */
    public void applyState(PlayerState state, int reason, boolean seek, int discontinuityReason, long positionUs, int mediaItemIndex, boolean flag) {
        this.state = state;
        if (seek) {
            listeners.send(11, new ListenerEvent(discontinuityReason, positionUs));
        }
    }
}
