// Stand-in for the coroutine library's DispatchedContinuation: a continuation dispatched by a dispatcher; REUSABLE_CANCELLABLE_CONTINUATION updates its reusable cancellable continuation.
package coroutines;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class DispatchedContinuation implements Continuation {
    /** The marker of a reusable continuation that is claimed. */
    public static final Symbol REUSABLE_CLAIMED = new Symbol("REUSABLE_CLAIMED");
    public static final AtomicReferenceFieldUpdater<DispatchedContinuation, Object> REUSABLE_CANCELLABLE_CONTINUATION =
            AtomicReferenceFieldUpdater.newUpdater(DispatchedContinuation.class, Object.class, "reusable");

    public final CoroutineDispatcher dispatcher;
    public final ContinuationImpl continuation;
    /** Null, a reusable CancellableContinuation, the claimed marker REUSABLE_CLAIMED, or a Throwable. */
    public volatile Object reusable;

    public DispatchedContinuation(CoroutineDispatcher dispatcher, ContinuationImpl continuation) {
        this.dispatcher = dispatcher;
        this.continuation = continuation;
    }
}
