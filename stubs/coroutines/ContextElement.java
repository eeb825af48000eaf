// Stand-in for the language runtime's coroutine-context classes: a context of keyed elements (an element holds itself; EMPTY is the empty context).
package coroutines;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

public class ContextElement implements CoroutineContext {
    public static final ContextElement EMPTY = new ContextElement(null, Collections.emptyMap());

    /** The key of an element; null for the empty and for combined contexts. */
    public final Object key;
    private final Map<Object, CoroutineContext> elements;

    /** An element: a context holding only itself under key. */
    public ContextElement(Object key) {
        this.key = key;
        this.elements = Collections.singletonMap(key, this);
    }

    private ContextElement(Object key, Map<Object, CoroutineContext> elements) {
        this.key = key;
        this.elements = elements;
    }

    @Override
    public Object get(Object key) {
        return elements.get(key);
    }

    @Override
    public Object fold(Object initial, BiFunction operation) {
        Object result = initial;
        for (CoroutineContext element : elements.values()) {
            result = operation.apply(result, element);
        }
        return result;
    }

    @Override
    public CoroutineContext plus(CoroutineContext other) {
        // Elements keep plain insertion order here, whereas Kotlin's plus always moves the
        // ContinuationInterceptor element to the end of the combined context.
        Map<Object, CoroutineContext> merged = new LinkedHashMap<>(elements);
        for (Map.Entry<Object, CoroutineContext> entry : ((ContextElement) other).elements.entrySet()) {
            merged.remove(entry.getKey());
            merged.put(entry.getKey(), entry.getValue());
        }
        if (merged.size() <= 1) {
            return merged.isEmpty() ? EMPTY : merged.values().iterator().next();
        }
        return new ContextElement(null, merged);
    }
}
