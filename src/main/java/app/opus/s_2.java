package app.opus;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map building from key/value pairs.
 */
public final class s_2 {
    /**
     * Keeps the pairs' order; a later pair with the same key replaces the earlier value.
     */
    public static Map R0(m4.b_2[] entries) {
        Map<Object, Object> map = new LinkedHashMap<>(OpusWavUtil.capacity(entries.length));
        for (m4.b_2 entry : entries) {
            map.put(entry.first, entry.second);
        }
        return map;
    }
}
