/*
 * Unit tests for IntRange's equality, hash code and text, and for StaticSeekMap, which holds one
 * window at time 0 and returns its seek points only for times that are not negative.
 */
package ranges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import seek.StaticSeekMap;

public class RangesAndSeekMapTest {

    @Test
    public void emptyRangesAreEqualWhateverTheirBounds() {
        assertTrue(IntRange.EMPTY.isEmpty());
        assertEquals(IntRange.EMPTY, new IntRange(5, 2));
        // Every empty range hashes to -1, whatever its bounds, which keeps hashing consistent with
        // equality.
        assertEquals(-1, new IntRange(5, 2).hashCode());
        assertEquals(new IntRange(1, 3), new IntRange(1, 3));
        // A non-empty range hashes to start times 31 plus end, so 1..3 gives 34.
        assertEquals(1 * 31 + 3, new IntRange(1, 3).hashCode());
        assertNotEquals(new IntRange(1, 3), new IntRange(1, 4));
        assertEquals("1..3", new IntRange(1, 3).toString());
    }

    @Test
    public void staticSeekMapHasOneEntryAtTimeZero() {
        List<String> points = List.of("a", "b");
        StaticSeekMap map = new StaticSeekMap(points);
        assertEquals(1, map.getWindowCount());
        assertEquals(0L, map.getTimeUs(0));
        assertThrows(IllegalArgumentException.class, () -> map.getTimeUs(1));
        assertEquals(0, map.getIndexForTime(-1L));
        assertEquals(-1, map.getIndexForTime(0L));
        assertSame(points, map.getSeekPoints(0L));
        // A negative time gets an empty list instead of the map's points.
        assertEquals(List.of(), map.getSeekPoints(-5L));
    }
}
