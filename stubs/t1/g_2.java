// Stand-in for a minified media-library class: a subtitle style, properties by name.
package t1;

import java.util.LinkedHashMap;
import java.util.Map;

public class g_2 {
    public final Map<String, String> properties = new LinkedHashMap<>();

    /** Takes each property this style leaves unset from other; a null other changes nothing. */
    public g_2 a(g_2 other) {
        if (other != null) {
            for (Map.Entry<String, String> entry : other.properties.entrySet()) {
                properties.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }
}
