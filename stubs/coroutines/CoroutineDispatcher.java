// Stand-in for the coroutine library's CoroutineDispatcher: a context element under ContinuationInterceptor.KEY.
package coroutines;

/**
 * Kotlin's CoroutineDispatcher is abstract with dispatch(..); this one declares none.
 */
public class CoroutineDispatcher extends ContextElement implements ContinuationInterceptor {
    public CoroutineDispatcher() {
        super(ContinuationInterceptor.KEY);
    }
}
