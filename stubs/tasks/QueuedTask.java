// Stand-in for a library's queued task.
package tasks;

/** A task in a TaskQueue. */
public final class QueuedTask {
    public final Runnable runnable;

    public QueuedTask(Runnable runnable) {
        this.runnable = runnable;
    }
}
