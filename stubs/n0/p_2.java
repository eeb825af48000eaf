// Stand-in for a minified track-selection candidate with a primary and a secondary score (SortComparator kinds 3, 7-12).
package n0;

/** A candidate compared on its primary score (d) or its secondary score (c). */
public final class p_2 {
    public final int primary;
    public final int secondary;

    public p_2(int primary, int secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    /** Orders by secondary score. */
    public static int c(p_2 a, p_2 b) {
        return Integer.compare(a.secondary, b.secondary);
    }

    /** Orders by primary score. */
    public static int d(p_2 a, p_2 b) {
        return Integer.compare(a.primary, b.primary);
    }
}
