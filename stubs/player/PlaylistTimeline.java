// Stand-in for a media player's playlist timeline: the periods of its child timelines in order.
package player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import core.MediaTimeline;

/** Joins child timelines, one per playlist item. */
public final class PlaylistTimeline extends MediaTimeline {
    public final MediaTimeline[] timelines;

    public PlaylistTimeline(MediaTimeline... timelines) {
        super(join(timelines));
        this.timelines = timelines;
    }

    private static Period[] join(MediaTimeline[] timelines) {
        List<Period> periods = new ArrayList<>();
        for (MediaTimeline timeline : timelines) {
            periods.addAll(Arrays.asList(timeline.periods));
        }
        return periods.toArray(new Period[0]);
    }
}
