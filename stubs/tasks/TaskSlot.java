// Stand-in for a library's task slot: the entry it holds and its update callback.
package tasks;

/** Holds the current TaskEntry; onUpdate runs when it changes or is refreshed. */
public final class TaskSlot {
    public TaskEntry entry;
    public final Runnable onUpdate;

    public TaskSlot(Runnable onUpdate) {
        this.onUpdate = onUpdate;
    }
}
