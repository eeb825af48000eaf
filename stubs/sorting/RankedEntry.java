// Stand-in for a library entry ordered by its rank, descending (SortComparator kind 1).
package sorting;

/** An entry with an int rank. */
public final class RankedEntry {
    public final int rank;

    public RankedEntry(int rank) {
        this.rank = rank;
    }
}
