// Stand-in for a media player's per-item source holder, given its part of the playlist timeline.
package player;

import core.MediaTimeline;

/** One playlist item and its current timeline. */
public final class SourceSnapshot {
    public MediaTimeline timeline;

    public SourceSnapshot(MediaTimeline timeline) {
        this.timeline = timeline;
    }
}
