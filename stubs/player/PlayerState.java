// Stand-in for a media player's playback info: timeline, playing period and positions.
package player;

import java.util.Objects;

import core.MediaTimeline;

/** An immutable playback state. */
public final class PlayerState {
    /** Identifies a period, and the ad group in it when an ad plays (-1 otherwise). */
    public static final class PeriodId {
        public final Object periodUid;
        public final int adGroupIndex;

        public PeriodId(Object periodUid, int adGroupIndex) {
            this.periodUid = periodUid;
            this.adGroupIndex = adGroupIndex;
        }

        public boolean isAd() {
            return adGroupIndex != -1;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof PeriodId && Objects.equals(periodUid, ((PeriodId) other).periodUid)
                    && adGroupIndex == ((PeriodId) other).adGroupIndex;
        }
    }

    public final MediaTimeline timeline;
    public final PeriodId periodId;
    public final long requestedPositionUs;
    public final long positionUs;

    public PlayerState(MediaTimeline timeline, PeriodId periodId, long requestedPositionUs, long positionUs) {
        this.timeline = timeline;
        this.periodId = periodId;
        this.requestedPositionUs = requestedPositionUs;
        this.positionUs = positionUs;
    }
}
