// Stand-in for a minified comparison chain: the first non-zero comparison decides (SortComparator kind 3).
package t2;

import java.util.Comparator;

/** Holds the result so far; later comparisons run only while it is 0. */
public final class z_2 {
    private final int result;

    private z_2(int result) {
        this.result = result;
    }

    /** Starts a chain with an already computed comparison. */
    public static z_2 f(int result) {
        return new z_2(result);
    }

    public z_2 a(int left, int right) {
        return result != 0 ? this : new z_2(Integer.compare(left, right));
    }

    public z_2 b(Object left, Object right, Comparator cmp) {
        return result != 0 ? this : new z_2(cmp.compare(left, right));
    }

    /** The chain's result. */
    public int e() {
        return result;
    }
}
