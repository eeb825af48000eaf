// Stand-in for the coroutine library's CoroutineId: KEY is the context key of a coroutine's debug id element.
package coroutines;

/**
 * Only the key here; kotlinx.coroutines' CoroutineId also holds a numeric id.
 */
public final class CoroutineId {
    public static final Object KEY = new Symbol("CoroutineId");
}
