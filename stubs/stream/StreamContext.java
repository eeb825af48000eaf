// Stand-in for a streaming player's media source context that owns the playlist tracker.
package stream;

import playlist.PlaylistTracker;

/** The context chunk handlers reach the playlist tracker through. */
public final class StreamContext {
    public final PlaylistTracker tracker;

    public StreamContext(PlaylistTracker tracker) {
        this.tracker = tracker;
    }
}
