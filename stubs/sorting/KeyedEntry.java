// Stand-in for a library entry ordered by its rank, then by its key (SortComparator kind 0).
package sorting;

/** An entry with a natural-order key and an int rank. */
public final class KeyedEntry {
    public final Comparable key;
    public final int rank;

    public KeyedEntry(Comparable key, int rank) {
        this.key = key;
        this.rank = rank;
    }
}
