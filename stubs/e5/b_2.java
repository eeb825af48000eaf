// Stand-in for a minified coroutine-library class: holds a, the state marker of an active continuation.
package e5;

public final class b_2 {
    public static final Object a = new coroutines.Symbol("Active");
}
