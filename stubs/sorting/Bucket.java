// Stand-in for a library track-selection bucket ordered by its rank (SortComparator kind 5).
package sorting;

/** A bucket with an int rank. */
public final class Bucket {
    public final int rank;

    public Bucket(int rank) {
        this.rank = rank;
    }
}
