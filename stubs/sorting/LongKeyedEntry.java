// Stand-in for a library entry ordered by its long key (SortComparator kind 18).
package sorting;

/** An entry with a long key. */
public final class LongKeyedEntry {
    public final long key;

    public LongKeyedEntry(long key) {
        this.key = key;
    }
}
