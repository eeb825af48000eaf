// Stand-in for a minified media-library class: a track selection over tracks c, each excluded until a time.
package n0;

public class c_2 implements t_2 {
    public int[] c;
    private long[] excludedUntilMs;

    /** Whether the track at index is excluded at nowMs. */
    public boolean p(long nowMs, int index) {
        return excludedUntilMs[index] > nowMs;
    }
}
