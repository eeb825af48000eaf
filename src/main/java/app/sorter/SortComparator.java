package app.sorter;

import android.net.wifi.ScanResult;

import com.lorralia.blesdk.wifi.WifiHotspotController;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import collect.ComparisonChain;

/**
 * kind picks both the comparison and the casts, so each kind must only sort the element type its
 * case expects, or compare throws ClassCastException. Any kind not listed, 15 included, uses the
 * reversed RSSI comparison.
 */
public final class SortComparator implements Comparator {
    public final int kind;
    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compare(Object o1, Object o2) {
        switch (kind) {
            case 0: return compareKeyEntries((c0.b_2) o1, (c0.b_2) o2);
            case 1: return compareDescending((r.r_2) o1, (r.r_2) o2);
            case 2: return compareGroupMax((List<n0.f_2>) o1, (List<n0.f_2>) o2);
            case 3: return compareCandidateLists((List<n0.p_2>) o1, (List<n0.p_2>) o2);
            case 4: return compareFirstEntries((List<n0.m_2>) o1, (List<n0.m_2>) o2);
            case 5: return compareFirstBuckets((List<n0.g_2>) o1, (List<n0.g_2>) o2);
            case 6: return compareValues((Integer) o1, (Integer) o2);
            case 7: return comparePrimaryLeft((n0.p_2) o1, (n0.p_2) o2);
            case 8: return comparePrimaryRight((n0.p_2) o1, (n0.p_2) o2);
            case 9: return comparePrimary((n0.p_2) o1, (n0.p_2) o2);
            case 10: return compareSecondaryLeft((n0.p_2) o1, (n0.p_2) o2);
            case 11: return compareSecondaryRight((n0.p_2) o1, (n0.p_2) o2);
            case 12: return compareSecondary((n0.p_2) o1, (n0.p_2) o2);
            case 13: return compareSamplesByOrder((o0.t_2) o1, (o0.t_2) o2);
            case 14: return compareSamplesByValue((o0.t_2) o1, (o0.t_2) o2);
            case 16: return compareItemsDescending((o1.d_2) o1, (o1.d_2) o2);
            case 17: return compareWrapped((v1.d_2) o1, (v1.d_2) o2);
            case 18: return compareByLong((v1.c_2) o1, (v1.c_2) o2);
            case 19: return WifiHotspotController.compareDeviceScanLevel((ScanResult) o1, (ScanResult) o2);
            default: return WifiHotspotController.comparePrefixScanLevel((ScanResult) o1, (ScanResult) o2);
        }
    }
    private int compareKeyEntries(c0.b_2 a, c0.b_2 b) {
        int cmp = Integer.compare(a.c, b.c);
        // Ties on c are broken by the natural order of b.
        return cmp != 0 ? cmp : a.b.compareTo(b.b);
    }
    private int compareDescending(r.r_2 a, r.r_2 b) {
        // Operands are reversed, giving descending order by i.
        return b.i - a.i;
    }
    private int compareGroupMax(List<n0.f_2> a, List<n0.f_2> b) {
        // Each list is ranked by its largest element. Collections.max throws on an empty list, so
        // both lists must be non-empty.
        return ((n0.f_2) Collections.max(a)).c((n0.f_2) Collections.max(b));
    }
    private int compareCandidateLists(List<n0.p_2> a, List<n0.p_2> b) {
        // Maxima taken with kinds 7 and 8 feed the first comparison. Every list passed here must
        // be non-empty.
        n0.p_2 a2 = (n0.p_2) Collections.max(a, new SortComparator(7));
        n0.p_2 b2 = (n0.p_2) Collections.max(b, new SortComparator(8));
        return ComparisonChain.startWith(new SortComparator(9).compare(a2, b2))
                .compare(a.size(), b.size())
                .compare((n0.p_2) Collections.max(a, new SortComparator(10)), (n0.p_2) Collections.max(b, new SortComparator(11)), new SortComparator(12))
                .result();
    }
    private int compareFirstEntries(List<n0.m_2> a, List<n0.m_2> b) {
        // Only the first element of each list decides, so both lists must be non-empty.
        return a.get(0).c(b.get(0));
    }
    private int compareFirstBuckets(List<n0.g_2> a, List<n0.g_2> b) {
        n0.g_2 b1 = a.get(0), b2 = b.get(0);
        return Integer.compare(b1.f, b2.f);
    }
    // -1 marks an unset value and sorts before any set value
    private int compareValues(Integer a, Integer b) {
        // Examples: (-1, 5) gives -1, (7, 3) gives 4, and (-1, -1) gives 0.
        int va = a == -1 ? (b == -1 ? 0 : -1) : (b == -1 ? 1 : a - b);
        return va;
    }
    /**
     * Kinds 10, 11 and 12 all delegate to the static c, so they order identically.
     */
    private int compareSecondaryLeft(n0.p_2 a, n0.p_2 b) {
        return n0.p_2.c(a, b);
    }
    private int compareSecondaryRight(n0.p_2 a, n0.p_2 b) {
        return n0.p_2.c(a, b);
    }
    private int compareSecondary(n0.p_2 a, n0.p_2 b) {
        return n0.p_2.c(a, b);
    }
    /**
     * Kinds 7, 8 and 9 all delegate to the static d, so they order identically.
     */
    private int comparePrimaryLeft(n0.p_2 a, n0.p_2 b) {
        return n0.p_2.d(a, b);
    }
    private int comparePrimaryRight(n0.p_2 a, n0.p_2 b) {
        return n0.p_2.d(a, b);
    }
    private int comparePrimary(n0.p_2 a, n0.p_2 b) {
        return n0.p_2.d(a, b);
    }
    private int compareSamplesByOrder(o0.t_2 a, o0.t_2 b) {
        return a.a - b.a;
    }
    private int compareSamplesByValue(o0.t_2 a, o0.t_2 b) {
        // Float.compare places NaN above every value and -0.0 below 0.0, giving a total order that
        // < does not.
        return Float.compare(a.c, b.c);
    }
    private int compareItemsDescending(o1.d_2 a, o1.d_2 b) {
        // Arguments are reversed, giving descending order by b.
        return Integer.compare(b.b, a.b);
    }
    private int compareWrapped(v1.d_2 a, v1.d_2 b) {
        return Integer.compare(a.a.b, b.a.b);
    }
    private int compareByLong(v1.c_2 a, v1.c_2 b) {
        return Long.compare(a.b, b.b);
    }
}
