/*
 * Pairs a Holder for the host's HostState with that host's idle time in milliseconds.
 */
package app.todo;

import base.Holder;

/** Idle time of a host; Task kind 4 marks the host timed out after five minutes. */
public final class TimeoutWatcher {
    /** Holds the HostState. */
    public final Holder hostRef;
    public long idleMillis;

    public TimeoutWatcher(Holder hostRef) {
        this.hostRef = hostRef;
    }
}
