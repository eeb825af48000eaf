// Stand-in for the coroutine library's Dispatchers (DEFAULT is the default one).
package coroutines;

public final class Dispatchers {
    public static final DefaultDispatcher DEFAULT = new DefaultDispatcher();
}
