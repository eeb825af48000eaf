// Stand-in for a library item ordered by its rank, descending (SortComparator kind 16).
package sorting;

/** An item with an int rank. */
public final class RankedItem {
    public final int rank;

    public RankedItem(int rank) {
        this.rank = rank;
    }
}
