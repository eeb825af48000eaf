// Stand-in for a minified crypto-library class: the key registry (a: key managers by type URL, d: key templates by name; guarded by the class lock).
package y2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class p_2 {
    public static final AtomicReference<Map<String, Object>> a = new AtomicReference<>(new HashMap<>());
    public static final Map<String, f_2> d = new HashMap<>();
}
