// Stand-in for a minified coroutine-library class: a cancellable continuation around a delegate (decision/index f and state g, updated atomically).
package e5;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class e_2 implements coroutines.Continuation {
    public static final AtomicIntegerFieldUpdater<e_2> f = AtomicIntegerFieldUpdater.newUpdater(e_2.class,
            "decisionAndIndex");
    public static final AtomicReferenceFieldUpdater<e_2, Object> g = AtomicReferenceFieldUpdater.newUpdater(
            e_2.class, Object.class, "state");

    public final int mode;
    public final coroutines.Continuation delegate;
    /** 536870911: undecided, with no waiting index. */
    public volatile int decisionAndIndex = 536870911;
    public volatile Object state = b_2.a;
    public volatile boolean detached;

    public e_2(int mode, coroutines.Continuation delegate) {
        this.mode = mode;
        this.delegate = delegate;
    }

    /** Detaches from the parent, so this instance is not handed out again. */
    public void n() {
        detached = true;
    }
}
