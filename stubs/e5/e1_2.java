// Stand-in for a minified coroutine-library class: the context key of a coroutine's debug id element.
package e5;

public final class e1_2 {
    public static final Object a = new coroutines.Symbol("CoroutineId");
}
