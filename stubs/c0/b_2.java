// Stand-in for a minified library entry ordered by c, then by its key b (SortComparator kind 0).
package c0;

/** An entry with a natural-order key b and an int rank c. */
public final class b_2 {
    public final Comparable b;
    public final int c;

    public b_2(Comparable b, int c) {
        this.b = b;
        this.c = c;
    }
}
