package app.opus;

import java.util.LinkedHashMap;
import java.util.Map;

import tuple.Pair;

/** Builds maps from pairs. */
public final class MapUtil {
    private MapUtil() {
    }

    /** A map of each pair's first to its second, in the order given; a later duplicate key wins. */
    public static Map mapOf(Pair... pairs) {
        Map map = new LinkedHashMap(pairs.length);
        for (Pair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
