// Stand-in for a library track-selection candidate with a primary and a secondary score (SortComparator kinds 3, 7-12).
package sorting;

/** A candidate compared on its primary score or its secondary score. */
public final class Candidate {
    public final int primary;
    public final int secondary;

    public Candidate(int primary, int secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    /** Orders by secondary score. */
    public static int compareBySecondary(Candidate a, Candidate b) {
        return Integer.compare(a.secondary, b.secondary);
    }

    /** Orders by primary score. */
    public static int compareByPrimary(Candidate a, Candidate b) {
        return Integer.compare(a.primary, b.primary);
    }
}
