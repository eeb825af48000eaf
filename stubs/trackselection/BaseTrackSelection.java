// Stand-in for a media library's base track selection: tracks, each excluded until a time.
package trackselection;

public class BaseTrackSelection implements TrackSelection {
    public int[] tracks;
    private long[] excludedUntilMs;

    /** Whether the track at index is excluded at nowMs. */
    public boolean isTrackExcluded(long nowMs, int index) {
        return excludedUntilMs[index] > nowMs;
    }
}
