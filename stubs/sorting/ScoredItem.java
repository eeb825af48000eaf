// Stand-in for a library track-selection item compared by its score (SortComparator kind 4).
package sorting;

/** An item compared by score. */
public final class ScoredItem {
    public final int score;

    public ScoredItem(int score) {
        this.score = score;
    }

    /** Compares by score. */
    public int compareTo(ScoredItem other) {
        return Integer.compare(score, other.score);
    }
}
