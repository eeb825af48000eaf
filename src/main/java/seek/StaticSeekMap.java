/*
 * Exposes a fixed list of seek entries as one window fixed at time zero: a non-negative time gets
 * the whole list and a negative time gets an empty one.
 */
package seek;

import timing.TimedEntries;
import checks.Require;

import java.util.Collections;
import java.util.List;

public final class StaticSeekMap implements TimedEntries {
    public final List entries;

    public StaticSeekMap(List list) {
        this.entries = list;
    }

    @Override // timing.TimedEntries
    public final int getIndexForTime(long time) {
        // Only a negative time maps to index 0; zero or any later time yields -1.
        return time < 0 ? 0 : -1;
    }

    @Override // timing.TimedEntries
    public final List getSeekPoints(long time) {
        return time >= 0 ? this.entries : Collections.emptyList();
    }

    @Override // timing.TimedEntries
    public final long getTimeUs(int index) {
        Require.argument(index == 0);
        return 0L;
    }

    @Override // timing.TimedEntries
    public final int getWindowCount() {
        return 1;
    }
}
