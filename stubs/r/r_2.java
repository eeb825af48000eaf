// Stand-in for a minified entry ordered by i, descending (SortComparator kind 1).
package r;

/** An entry with an int rank i. */
public final class r_2 {
    public final int i;

    public r_2(int i) {
        this.i = i;
    }
}
