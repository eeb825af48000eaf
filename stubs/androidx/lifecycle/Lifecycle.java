// Stand-in for androidx's Lifecycle: only its events are used.
package androidx.lifecycle;

/** A lifecycle, with the events it moves through. */
public abstract class Lifecycle {
    /**
     * This enum has no ON_ANY, unlike androidx's Lifecycle.Event.
     */
    public enum Event { ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY }
}
