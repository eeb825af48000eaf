/*
 * Mutable flag holder; timedOut stays false until something sets it.
 */
package app.todo;

/** State of the host a TimeoutWatcher watches. */
public final class HostState {
    public boolean timedOut;
}
