// Stand-in for a media library's TTML subtitle style, properties by name.
package text;

import java.util.LinkedHashMap;
import java.util.Map;

public class TtmlStyle {
    public final Map<String, String> properties = new LinkedHashMap<>();

    /** Takes each property this style leaves unset from other; a null other changes nothing. */
    public TtmlStyle chain(TtmlStyle other) {
        if (other != null) {
            for (Map.Entry<String, String> entry : other.properties.entrySet()) {
                properties.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }
}
