// Stand-in for a minified track-selection entry compared by its score (SortComparator kind 4).
package n0;

/** An entry compared by score. */
public final class m_2 {
    public final int score;

    public m_2(int score) {
        this.score = score;
    }

    public int c(m_2 other) {
        return Integer.compare(score, other.score);
    }
}
