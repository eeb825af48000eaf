// Stand-in for a minified coroutine-library class: a continuation dispatched by a dispatcher; h updates its reusable cancellable continuation.
package j5;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class i_2 implements coroutines.Continuation {
    public static final AtomicReferenceFieldUpdater<i_2, Object> h = AtomicReferenceFieldUpdater.newUpdater(
            i_2.class, Object.class, "reusable");

    public final coroutines.CoroutineDispatcher dispatcher;
    public final coroutines.ContinuationImpl continuation;
    /** Null, a reusable coroutines.CancellableContinuation, the claimed marker j_2.b, or a Throwable. */
    public volatile Object reusable;

    public i_2(coroutines.CoroutineDispatcher dispatcher, coroutines.ContinuationImpl continuation) {
        this.dispatcher = dispatcher;
        this.continuation = continuation;
    }
}
