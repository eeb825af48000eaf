// Stand-in for a minified item ordered by b, descending (SortComparator kind 16).
package o1;

/** An item with an int rank b. */
public final class d_2 {
    public final int b;

    public d_2(int b) {
        this.b = b;
    }
}
