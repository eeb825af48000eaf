package app.sorter;

import static org.junit.Assert.assertEquals;

import android.net.wifi.ScanResult;
import java.util.ArrayList;
import java.util.List;
import n0.f_2;
import n0.g_2;
import n0.m_2;
import n0.p_2;
import o0.t_2;
import org.junit.Test;

public class SortComparatorTest {

    private static ScanResult scan(int level) {
        ScanResult result = new ScanResult();
        result.level = level;
        return result;
    }

    @Test
    public void eachKindOrdersItsElementType() {
        Object[][] rows = {
                // kind, elements, the elements' indices in sorted order
                {0, List.of(new c0.b_2("b", 1), new c0.b_2("a", 1), new c0.b_2("z", 0)), List.of(2, 1, 0)},
                {1, List.of(new r.r_2(1), new r.r_2(3), new r.r_2(2)), List.of(1, 2, 0)},
                // Lists ranked by their best entry.
                {2, List.of(List.of(new f_2(1), new f_2(5)), List.of(new f_2(3)), List.of(new f_2(4), new f_2(2))),
                        List.of(1, 2, 0)},
                // Best primary, then fewer candidates, then best secondary.
                {3, List.of(List.of(new p_2(5, 1)), List.of(new p_2(5, 0), new p_2(1, 9)), List.of(new p_2(2, 0)),
                        List.of(new p_2(5, 3))), List.of(2, 0, 3, 1)},
                {4, List.of(List.of(new m_2(3), new m_2(0)), List.of(new m_2(1))), List.of(1, 0)},
                {5, List.of(List.of(new g_2(8)), List.of(new g_2(-2), new g_2(9))), List.of(1, 0)},
                // -1 (unset) comes first.
                {6, List.of(5, -1, 3), List.of(1, 2, 0)},
                {13, List.of(new t_2(3, 0f), new t_2(1, 0f)), List.of(1, 0)},
                // NaN above every value, -0.0 below 0.0.
                {14, List.of(new t_2(0, Float.NaN), new t_2(0, 0f), new t_2(0, -0f), new t_2(0, -1f)), List.of(3, 2, 1, 0)},
                // Strongest signal first.
                {15, List.of(scan(-70), scan(-40), scan(-55)), List.of(1, 2, 0)},
                {16, List.of(new o1.d_2(1), new o1.d_2(4)), List.of(1, 0)},
                {17, List.of(new v1.d_2(new v1.d_2.Item(6)), new v1.d_2(new v1.d_2.Item(2))), List.of(1, 0)},
                {18, List.of(new v1.c_2(1L << 40), new v1.c_2(-3L)), List.of(1, 0)},
                {19, List.of(scan(-70), scan(-40), scan(-55)), List.of(1, 2, 0)},
        };
        for (Object[] row : rows) {
            List<?> elements = (List<?>) row[1];
            List<Object> sorted = new ArrayList<>(elements);
            sorted.sort(new SortComparator((Integer) row[0]));
            List<Object> order = new ArrayList<>();
            for (Object element : sorted) {
                order.add(elements.indexOf(element));
            }
            assertEquals("kind " + row[0], row[2], order);
        }
    }
}
