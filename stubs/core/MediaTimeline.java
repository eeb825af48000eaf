// Stand-in for a media player's timeline: a list of periods, each placed within its window.
package core;

/** A timeline made of periods; empty when it has none. */
public class MediaTimeline {
    /** One period: its uid and where it starts within its window. */
    public static final class Period {
        public Object uid;
        public long positionInWindowUs;

        public Period() {
        }

        public Period(Object uid, long positionInWindowUs) {
            this.uid = uid;
            this.positionInWindowUs = positionInWindowUs;
        }
    }

    public final Period[] periods;

    public MediaTimeline(Period... periods) {
        this.periods = periods;
    }

    public boolean isEmpty() {
        return periods.length == 0;
    }

    /** Copies the period with periodUid into out; a uid not in the timeline throws IllegalArgumentException. */
    public Period getPeriod(Object periodUid, Period out) {
        for (Period period : periods) {
            if (period.uid.equals(periodUid)) {
                out.uid = period.uid;
                out.positionInWindowUs = period.positionInWindowUs;
                return out;
            }
        }
        throw new IllegalArgumentException(String.valueOf(periodUid));
    }
}
