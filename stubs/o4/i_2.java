// Stand-in for a minified language-runtime interface: a coroutine context, a set of elements by key.
package o4;

import java.util.function.BiFunction;

public interface i_2 {
    /** The element under key, or null. */
    Object h(Object key);

    /** Folds the elements in order into initial with operation(accumulated, element). */
    Object k(Object initial, BiFunction operation);

    /** This context with other's elements added; other's element wins where both have a key. */
    i_2 n(i_2 other);
}
