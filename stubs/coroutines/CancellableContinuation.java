// Stand-in for the coroutine library's cancellable continuation around a delegate (DECISION_AND_INDEX and STATE updated atomically).
package coroutines;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class CancellableContinuation implements Continuation {
    /** The state marker of an active continuation. */
    public static final Object ACTIVE = new Symbol("Active");
    public static final AtomicIntegerFieldUpdater<CancellableContinuation> DECISION_AND_INDEX =
            AtomicIntegerFieldUpdater.newUpdater(CancellableContinuation.class, "decisionAndIndex");
    public static final AtomicReferenceFieldUpdater<CancellableContinuation, Object> STATE =
            AtomicReferenceFieldUpdater.newUpdater(CancellableContinuation.class, Object.class, "state");

    public final int mode;
    public final Continuation delegate;
    /** 536870911: undecided, with no waiting index. */
    public volatile int decisionAndIndex = 536870911;
    public volatile Object state = ACTIVE;
    public volatile boolean detached;

    public CancellableContinuation(int mode, Continuation delegate) {
        this.mode = mode;
        this.delegate = delegate;
    }

    /** Detaches from the parent, so this instance is not handed out again. */
    public void detachChild() {
        // The stub only raises a flag; kotlinx.coroutines disposes its handle on the parent job
        // here and keeps no flag.
        detached = true;
    }
}
