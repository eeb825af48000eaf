// Stand-in for a minified track-selection entry ranked by its score (SortComparator kind 2).
package n0;

/** An entry whose natural order is its score. */
public final class f_2 implements Comparable<f_2> {
    public final int score;

    public f_2(int score) {
        this.score = score;
    }

    /** Compares by score. */
    public int c(f_2 other) {
        return Integer.compare(score, other.score);
    }

    @Override
    public int compareTo(f_2 other) {
        return c(other);
    }
}
