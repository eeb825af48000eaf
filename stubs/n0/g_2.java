// Stand-in for a minified track-selection bucket ordered by f (SortComparator kind 5).
package n0;

/** A bucket with an int rank f. */
public final class g_2 {
    public final int f;

    public g_2(int f) {
        this.f = f;
    }
}
