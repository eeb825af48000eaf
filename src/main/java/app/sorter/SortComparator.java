/*
 * Bundles many orderings in one Comparator, chosen by the integer kind given at construction.
 * compare casts both arguments to the type that kind expects and delegates to a private method, a
 * sorting type's static comparison, or WifiHotspotController's scan-level comparisons. Kind 3
 * builds further instances with kinds 7 to 12 to pick each list's best candidate. A kind used on
 * the wrong element type throws ClassCastException.
 */
package app.sorter;

import android.net.wifi.ScanResult;

import com.lorralia.blesdk.wifi.WifiHotspotController;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import collect.ComparisonChain;

/**
 * As a raw Comparator it checks no element type at compile time; the casts in compare are the only
 * check.
 */
public final class SortComparator implements Comparator {
    public final int kind;
    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compare(Object o1, Object o2) {
        // There is no case 15, so kind 15, negative kinds and kinds above 19 all reach the
        // default, which orders ScanResults by prefix scan level.
        switch (kind) {
            case 0: return compareKeyEntries((sorting.KeyedEntry) o1, (sorting.KeyedEntry) o2);
            case 1: return compareDescending((sorting.RankedEntry) o1, (sorting.RankedEntry) o2);
            case 2: return compareGroupMax((List<sorting.ScoredEntry>) o1, (List<sorting.ScoredEntry>) o2);
            case 3: return compareCandidateLists((List<sorting.Candidate>) o1, (List<sorting.Candidate>) o2);
            case 4: return compareFirstEntries((List<sorting.ScoredItem>) o1, (List<sorting.ScoredItem>) o2);
            case 5: return compareFirstBuckets((List<sorting.Bucket>) o1, (List<sorting.Bucket>) o2);
            case 6: return compareValues((Integer) o1, (Integer) o2);
            case 7: return comparePrimaryLeft((sorting.Candidate) o1, (sorting.Candidate) o2);
            case 8: return comparePrimaryRight((sorting.Candidate) o1, (sorting.Candidate) o2);
            case 9: return comparePrimary((sorting.Candidate) o1, (sorting.Candidate) o2);
            case 10: return compareSecondaryLeft((sorting.Candidate) o1, (sorting.Candidate) o2);
            case 11: return compareSecondaryRight((sorting.Candidate) o1, (sorting.Candidate) o2);
            case 12: return compareSecondary((sorting.Candidate) o1, (sorting.Candidate) o2);
            case 13: return compareSamplesByOrder((sorting.Sample) o1, (sorting.Sample) o2);
            case 14: return compareSamplesByValue((sorting.Sample) o1, (sorting.Sample) o2);
            case 16: return compareItemsDescending((sorting.RankedItem) o1, (sorting.RankedItem) o2);
            case 17: return compareWrapped((sorting.ItemWrapper) o1, (sorting.ItemWrapper) o2);
            case 18: return compareByLong((sorting.LongKeyedEntry) o1, (sorting.LongKeyedEntry) o2);
            case 19: return WifiHotspotController.compareDeviceScanLevel((ScanResult) o1, (ScanResult) o2);
            default: return WifiHotspotController.comparePrefixScanLevel((ScanResult) o1, (ScanResult) o2);
        }
    }
    private int compareKeyEntries(sorting.KeyedEntry a, sorting.KeyedEntry b) {
        int cmp = Integer.compare(a.rank, b.rank);
        // Ties on rank are broken by the natural order of key.
        return cmp != 0 ? cmp : a.key.compareTo(b.key);
    }
    /**
     * For example, ranks 5 and 2 give 2 - 5 = -3, so the entry ranked 5 sorts first.
     */
    private int compareDescending(sorting.RankedEntry a, sorting.RankedEntry b) {
        // Operands are reversed, giving descending order by rank.
        return b.rank - a.rank;
    }
    private int compareGroupMax(List<sorting.ScoredEntry> a, List<sorting.ScoredEntry> b) {
        // Each list's largest entry under ScoredEntry's natural order decides; an empty list makes
        // Collections.max throw NoSuchElementException.
        return Collections.max(a).compareTo(Collections.max(b));
    }
    private int compareCandidateLists(List<sorting.Candidate> a, List<sorting.Candidate> b) {
        // Three steps are chained in order: the best candidate under the primary order, then list
        // size with the shorter list first, then the best candidate under the secondary order.
        sorting.Candidate maxA = (sorting.Candidate) Collections.max(a, new SortComparator(7));
        sorting.Candidate maxB = (sorting.Candidate) Collections.max(b, new SortComparator(8));
        return ComparisonChain.startWith(new SortComparator(9).compare(maxA, maxB))
                .compare(a.size(), b.size())
                .compare((sorting.Candidate) Collections.max(a, new SortComparator(10)), (sorting.Candidate) Collections.max(b, new SortComparator(11)), new SortComparator(12))
                .result();
    }
    private int compareFirstEntries(List<sorting.ScoredItem> a, List<sorting.ScoredItem> b) {
        // Only the first element of each list counts; an empty list throws
        // IndexOutOfBoundsException.
        return a.get(0).compareTo(b.get(0));
    }
    private int compareFirstBuckets(List<sorting.Bucket> a, List<sorting.Bucket> b) {
        // Likewise only each list's first bucket matters, by ascending rank.
        sorting.Bucket firstA = a.get(0), firstB = b.get(0);
        return Integer.compare(firstA.rank, firstB.rank);
    }
    // -1 marks an unset value and sorts before any set value
    private int compareValues(Integer a, Integer b) {
        // Traced: (-1, 3) gives -1, (3, -1) gives 1, (-1, -1) gives 0, and (4, 7) gives 4 - 7 =
        // -3. The arguments unbox for these tests, so null throws NullPointerException.
        return a == -1 ? (b == -1 ? 0 : -1) : (b == -1 ? 1 : a - b);
    }
    /**
     * Kinds 10, 11 and 12 all delegate to the static compareBySecondary, so they order identically.
     */
    private int compareSecondaryLeft(sorting.Candidate a, sorting.Candidate b) {
        return sorting.Candidate.compareBySecondary(a, b);
    }
    private int compareSecondaryRight(sorting.Candidate a, sorting.Candidate b) {
        return sorting.Candidate.compareBySecondary(a, b);
    }
    private int compareSecondary(sorting.Candidate a, sorting.Candidate b) {
        return sorting.Candidate.compareBySecondary(a, b);
    }
    /**
     * Kinds 7, 8 and 9 all delegate to the static compareByPrimary, so they order identically.
     */
    private int comparePrimaryLeft(sorting.Candidate a, sorting.Candidate b) {
        return sorting.Candidate.compareByPrimary(a, b);
    }
    private int comparePrimaryRight(sorting.Candidate a, sorting.Candidate b) {
        return sorting.Candidate.compareByPrimary(a, b);
    }
    private int comparePrimary(sorting.Candidate a, sorting.Candidate b) {
        return sorting.Candidate.compareByPrimary(a, b);
    }
    private int compareSamplesByOrder(sorting.Sample a, sorting.Sample b) {
        // Samples with equal order compare as 0, so a stable sort keeps their input order.
        return a.order - b.order;
    }
    private int compareSamplesByValue(sorting.Sample a, sorting.Sample b) {
        // Float.compare places NaN after every other value and -0.0 before 0.0.
        return Float.compare(a.value, b.value);
    }
    private int compareItemsDescending(sorting.RankedItem a, sorting.RankedItem b) {
        // Arguments are reversed, giving descending order by rank.
        return Integer.compare(b.rank, a.rank);
    }
    private int compareWrapped(sorting.ItemWrapper a, sorting.ItemWrapper b) {
        // Wrappers are ordered by the rank of the item they hold, ascending.
        return Integer.compare(a.item.rank, b.item.rank);
    }
    private int compareByLong(sorting.LongKeyedEntry a, sorting.LongKeyedEntry b) {
        return Long.compare(a.key, b.key);
    }
}
