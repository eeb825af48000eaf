/*
 * Checks each SortComparator kind against a small list of the element type it handles. The
 * comparator is built from the integer kind alone, which decides how elements are cast and
 * compared. The test sorts a copy of each list and maps the sorted elements back to their indices
 * in the original, so the expected list reads as "original index in sorted position". Kinds 15 and
 * 19 receive the same scan results and must give the same strongest-first order.
 */
package app.sorter;

import static org.junit.Assert.assertEquals;

import android.net.wifi.ScanResult;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import sorting.Bucket;
import sorting.Candidate;
import sorting.Sample;
import sorting.ScoredEntry;
import sorting.ScoredItem;

public class SortComparatorTest {

    /**
     * ScanResult allows a bare instance with a writable level field, so each scan carries only its
     * signal level in dBm.
     */
    private static ScanResult scan(int level) {
        ScanResult result = new ScanResult();
        result.level = level;
        return result;
    }

    @Test
    public void eachKindOrdersItsElementType() {
        // In kind 0, the number decides first and the string breaks ties: (z,0) comes before
        // (a,1), which comes before (b,1).
        Object[][] rows = {
                // kind, elements, the elements' indices in sorted order
                {0, List.of(new sorting.KeyedEntry("b", 1), new sorting.KeyedEntry("a", 1), new sorting.KeyedEntry("z", 0)), List.of(2, 1, 0)},
                {1, List.of(new sorting.RankedEntry(1), new sorting.RankedEntry(3), new sorting.RankedEntry(2)), List.of(1, 2, 0)},
                // Lists ranked by their best entry.
                {2, List.of(List.of(new ScoredEntry(1), new ScoredEntry(5)), List.of(new ScoredEntry(3)), List.of(new ScoredEntry(4), new ScoredEntry(2))),
                        List.of(1, 2, 0)},
                // Best primary, then fewer candidates, then best secondary.
                {3, List.of(List.of(new Candidate(5, 1)), List.of(new Candidate(5, 0), new Candidate(1, 9)), List.of(new Candidate(2, 0)),
                        List.of(new Candidate(5, 3))), List.of(2, 0, 3, 1)},
                {4, List.of(List.of(new ScoredItem(3), new ScoredItem(0)), List.of(new ScoredItem(1))), List.of(1, 0)},
                {5, List.of(List.of(new Bucket(8)), List.of(new Bucket(-2), new Bucket(9))), List.of(1, 0)},
                // -1 (unset) comes first.
                {6, List.of(5, -1, 3), List.of(1, 2, 0)},
                {13, List.of(new Sample(3, 0f), new Sample(1, 0f)), List.of(1, 0)},
                // NaN above every value, -0.0 below 0.0.
                {14, List.of(new Sample(0, Float.NaN), new Sample(0, 0f), new Sample(0, -0f), new Sample(0, -1f)), List.of(3, 2, 1, 0)},
                // Strongest signal first.
                {15, List.of(scan(-70), scan(-40), scan(-55)), List.of(1, 2, 0)},
                {16, List.of(new sorting.RankedItem(1), new sorting.RankedItem(4)), List.of(1, 0)},
                {17, List.of(new sorting.ItemWrapper(new sorting.ItemWrapper.Item(6)), new sorting.ItemWrapper(new sorting.ItemWrapper.Item(2))), List.of(1, 0)},
                {18, List.of(new sorting.LongKeyedEntry(1L << 40), new sorting.LongKeyedEntry(-3L)), List.of(1, 0)},
                {19, List.of(scan(-70), scan(-40), scan(-55)), List.of(1, 2, 0)},
        };
        for (Object[] row : rows) {
            List<?> elements = (List<?>) row[1];
            // The copy is sorted so that elements keeps the original order for indexOf. indexOf
            // returns the first equal element, so each row's elements must be distinct under
            // equals.
            List<Object> sorted = new ArrayList<>(elements);
            sorted.sort(new SortComparator((Integer) row[0]));
            List<Object> order = new ArrayList<>();
            for (Object element : sorted) {
                order.add(elements.indexOf(element));
            }
            // The kind in the message identifies the failing row, because all rows share one
            // assertion.
            assertEquals("kind " + row[0], row[2], order);
        }
    }
}
