// Stand-in for androidx's LifecycleRegistry, which ProcessLifecycleOwner sends its events to.
package androidx.lifecycle;

/** Records the lifecycle events it is given; last is the latest. */
public final class LifecycleRegistry extends Lifecycle {
    public Event last;

    public void handleLifecycleEvent(Event event) {
        // This only stores the event. androidx's registry also moves its state and notifies its
        // observers.
        last = event;
    }
}
