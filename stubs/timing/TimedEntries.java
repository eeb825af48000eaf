// Stand-in for a media player's seek-table interface: windows, their times and seek points.
package timing;

import java.util.List;

/** Entries placed in time (implemented by seek.StaticSeekMap). */
public interface TimedEntries {
    /** Index of the first entry after time, or -1 when none follows. */
    int getIndexForTime(long time);

    List getSeekPoints(long time);

    long getTimeUs(int index);

    int getWindowCount();
}
