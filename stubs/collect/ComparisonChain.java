// Stand-in for Guava's ComparisonChain: the first non-zero comparison decides (SortComparator kind 3).
package collect;

import java.util.Comparator;

/** Holds the result so far; later comparisons run only while it is 0. */
public final class ComparisonChain {
    private final int result;

    private ComparisonChain(int result) {
        this.result = result;
    }

    /** Starts a chain with an already computed comparison. */
    public static ComparisonChain startWith(int result) {
        // Guava has no such factory: its chains begin with start(), before any comparison is made.
        return new ComparisonChain(result);
    }

    public ComparisonChain compare(int left, int right) {
        return result != 0 ? this : new ComparisonChain(Integer.compare(left, right));
    }

    public ComparisonChain compare(Object left, Object right, Comparator cmp) {
        return result != 0 ? this : new ComparisonChain(cmp.compare(left, right));
    }

    /** The chain's result. */
    public int result() {
        return result;
    }
}
