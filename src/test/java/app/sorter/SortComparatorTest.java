package app.sorter;

import static org.junit.Assert.assertEquals;

import android.net.wifi.ScanResult;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import n0.f_2;
import n0.g_2;
import n0.m_2;
import n0.p_2;
import org.junit.Test;

public class SortComparatorTest {

    private static ScanResult scan(int level) {
        ScanResult result = new ScanResult();
        result.level = level;
        return result;
    }

    @Test
    public void eachKindOrdersItsElementType() {
        Function<Object, Object> primary = o -> ((p_2) o).primary;
        Function<Object, Object> secondary = o -> ((p_2) o).secondary;
        List<p_2> candidates = List.of(new p_2(2, 9), new p_2(7, 1), new p_2(4, 5));
        List<p_2> a = List.of(new p_2(5, 1));
        List<p_2> b = List.of(new p_2(5, 0), new p_2(1, 9));
        List<p_2> c = List.of(new p_2(2, 0));
        List<p_2> d = List.of(new p_2(5, 3));
        Object[][] rows = {
                // kind, elements, key of an element, keys in the expected order
                {0, List.of(new c0.b_2("b", 1), new c0.b_2("a", 1), new c0.b_2("z", 0)),
                        (Function<Object, Object>) o -> ((c0.b_2) o).b, List.of("z", "a", "b")},
                {1, List.of(new r.r_2(1), new r.r_2(3), new r.r_2(2)), (Function<Object, Object>) o -> ((r.r_2) o).i,
                        List.of(3, 2, 1)},
                // Lists ranked by their best entry: 5 beats 4 beats 3.
                {2, List.of(List.of(new f_2(1), new f_2(5)), List.of(new f_2(3)), List.of(new f_2(4), new f_2(2))),
                        (Function<Object, Object>) o -> ((List<?>) o).size() * 10 + ((f_2) ((List<?>) o).get(0)).score,
                        List.of(13, 24, 21)},
                // Best primary, then fewer candidates, then best secondary.
                {3, List.of(a, b, c, d), (Function<Object, Object>) o -> o, List.of(c, a, d, b)},
                {4, List.of(List.of(new m_2(3), new m_2(0)), List.of(new m_2(1))),
                        (Function<Object, Object>) o -> ((List<?>) o).size(), List.of(1, 2)},
                {5, List.of(List.of(new g_2(8)), List.of(new g_2(-2), new g_2(9))),
                        (Function<Object, Object>) o -> ((List<?>) o).size(), List.of(2, 1)},
                // -1 (unset) comes first.
                {6, List.of(5, -1, 3), Function.identity(), List.of(-1, 3, 5)},
                {7, candidates, primary, List.of(2, 4, 7)}, {8, candidates, primary, List.of(2, 4, 7)},
                {9, candidates, primary, List.of(2, 4, 7)}, {10, candidates, secondary, List.of(1, 5, 9)},
                {11, candidates, secondary, List.of(1, 5, 9)}, {12, candidates, secondary, List.of(1, 5, 9)},
                {13, List.of(new o0.t_2(3, 0f), new o0.t_2(1, 0f)), (Function<Object, Object>) o -> ((o0.t_2) o).a,
                        List.of(1, 3)},
                // NaN above every value, -0.0 below 0.0.
                {14, List.of(new o0.t_2(0, Float.NaN), new o0.t_2(0, 0f), new o0.t_2(0, -0f), new o0.t_2(0, -1f)),
                        (Function<Object, Object>) o -> ((o0.t_2) o).c, List.of(-1f, -0f, 0f, Float.NaN)},
                // Strongest signal first.
                {15, List.of(scan(-70), scan(-40), scan(-55)), (Function<Object, Object>) o -> ((ScanResult) o).level,
                        List.of(-40, -55, -70)},
                {16, List.of(new o1.d_2(1), new o1.d_2(4)), (Function<Object, Object>) o -> ((o1.d_2) o).b,
                        List.of(4, 1)},
                {17, List.of(new v1.d_2(new v1.d_2.Item(6)), new v1.d_2(new v1.d_2.Item(2))),
                        (Function<Object, Object>) o -> ((v1.d_2) o).a.b, List.of(2, 6)},
                {18, List.of(new v1.c_2(1L << 40), new v1.c_2(-3L)), (Function<Object, Object>) o -> ((v1.c_2) o).b,
                        List.of(-3L, 1L << 40)},
        };
        for (Object[] row : rows) {
            List<Object> sorted = new ArrayList<>((List<?>) row[1]);
            sorted.sort(new SortComparator((Integer) row[0]));
            List<Object> keys = new ArrayList<>();
            for (Object element : sorted) {
                keys.add(((Function<Object, Object>) row[2]).apply(element));
            }
            assertEquals("kind " + row[0], row[3], keys);
        }
    }
}
