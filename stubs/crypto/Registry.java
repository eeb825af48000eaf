// Stand-in for a crypto library's key registry: key templates by name, guarded by the class lock.
package crypto;

import java.util.HashMap;
import java.util.Map;

public final class Registry {
    public static final Map<String, KeyTemplate> keyTemplates = new HashMap<>();
}
