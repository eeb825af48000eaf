// Stand-in for minified language-runtime classes: a coroutine context of keyed elements (an element holds itself; a is the empty context).
package o4;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

public class j_2 implements i_2 {
    public static final j_2 a = new j_2(null, Collections.emptyMap());

    /** The key of an element; null for the empty and for combined contexts. */
    public final Object key;
    private final Map<Object, i_2> elements;

    /** An element: a context holding only itself under key. */
    public j_2(Object key) {
        this.key = key;
        this.elements = Collections.singletonMap(key, this);
    }

    private j_2(Object key, Map<Object, i_2> elements) {
        this.key = key;
        this.elements = elements;
    }

    @Override
    public Object h(Object key) {
        return elements.get(key);
    }

    @Override
    public Object k(Object initial, BiFunction operation) {
        Object result = initial;
        for (i_2 element : elements.values()) {
            result = operation.apply(result, element);
        }
        return result;
    }

    @Override
    public i_2 n(i_2 other) {
        Map<Object, i_2> merged = new LinkedHashMap<>(elements);
        for (Map.Entry<Object, i_2> entry : ((j_2) other).elements.entrySet()) {
            merged.remove(entry.getKey());
            merged.put(entry.getKey(), entry.getValue());
        }
        if (merged.size() <= 1) {
            return merged.isEmpty() ? a : merged.values().iterator().next();
        }
        return new j_2(null, merged);
    }
}
