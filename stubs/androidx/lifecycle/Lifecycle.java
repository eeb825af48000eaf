// Stand-in for androidx's lifecycle registry as the minified ProcessLifecycleOwner calls it (c = handle an event).
package androidx.lifecycle;

/** Records the lifecycle events it is given; last is the latest. */
public final class Lifecycle {
    public enum Event { ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY }

    public Event last;

    /** Handles a lifecycle event. */
    public void c(Event event) {
        last = event;
    }
}
