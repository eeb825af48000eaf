// Stand-in for the language runtime's CoroutineContext interface: a set of elements by key.
package coroutines;

import java.util.function.BiFunction;

/**
 * Kotlin's interface also has minusKey, absent here.
 */
public interface CoroutineContext {
    /** The element under key, or null. */
    Object get(Object key);

    /** Folds the elements in order into initial with operation(accumulated, element). */
    Object fold(Object initial, BiFunction operation);

    /** This context with other's elements added; other's element wins where both have a key. */
    CoroutineContext plus(CoroutineContext other);
}
