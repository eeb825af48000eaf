// Stand-in for a library track-selection entry ranked by its score (SortComparator kind 2).
package sorting;

/** An entry whose natural order is its score. */
public final class ScoredEntry implements Comparable<ScoredEntry> {
    public final int score;

    public ScoredEntry(int score) {
        this.score = score;
    }

    /** Compares by score. */
    @Override
    public int compareTo(ScoredEntry other) {
        return Integer.compare(score, other.score);
    }
}
