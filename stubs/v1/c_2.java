// Stand-in for a minified entry ordered by its long b (SortComparator kind 18).
package v1;

/** An entry with a long key b. */
public final class c_2 {
    public final long b;

    public c_2(long b) {
        this.b = b;
    }
}
