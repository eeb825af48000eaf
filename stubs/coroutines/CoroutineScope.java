// Stand-in for the coroutine library's CoroutineScope, which carries a context.
package coroutines;

public class CoroutineScope {
    private final CoroutineContext context;

    public CoroutineScope(CoroutineContext context) {
        this.context = context;
    }

    public CoroutineContext getCoroutineContext() {
        return context;
    }
}
