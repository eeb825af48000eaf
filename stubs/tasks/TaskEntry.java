// Stand-in for a library's task entry: its key, dispatcher and start callback.
package tasks;

import player.Dispatcher;

/** A task installed in a TaskSlot; key may be null. */
public final class TaskEntry {
    private final Object key;
    public final Dispatcher dispatcher;
    public final Runnable onStart;

    public TaskEntry(Object key, Dispatcher dispatcher, Runnable onStart) {
        this.key = key;
        this.dispatcher = dispatcher;
        this.onStart = onStart;
    }

    public Object key() {
        return key;
    }
}
