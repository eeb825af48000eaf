// Stand-in for a library's serial task queue: pending tasks run in order unless a blocker is set.
package queue;

import java.util.ArrayList;

/** QueuedTasks in order; a non-null blocker holds them (Task kind 14 drains it). */
public final class TaskQueue {
    public final ArrayList pending = new ArrayList();
    public Object blocker;
}
