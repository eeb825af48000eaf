// Stand-in for a minified media-library class: a track selection over tracks c, each excluded until a time.
package n0;

public class c_2 implements t_2 {
    public final int[] c;
    private final long[] excludedUntilMs;

    public c_2(int[] tracks, long[] excludedUntilMs) {
        this.c = tracks;
        this.excludedUntilMs = excludedUntilMs;
    }

    @Override
    public boolean p(long nowMs, int index) {
        return excludedUntilMs[index] > nowMs;
    }
}
