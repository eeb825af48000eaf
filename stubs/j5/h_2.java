// Stand-in for a minified coroutine-library class: attached to an unhandled exception to name the coroutine context it came from.
package j5;

public final class h_2 extends RuntimeException {
    public final transient coroutines.CoroutineContext context;

    public h_2(coroutines.CoroutineContext context) {
        super(String.valueOf(context));
        this.context = context;
    }
}
