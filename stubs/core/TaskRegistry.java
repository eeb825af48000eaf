// Stand-in for a library registry of task slots: pending and running sets and a by-key index.
package core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import tasks.TaskSlot;

/** Tracks task slots; refreshing a slot runs its update callback. */
public final class TaskRegistry {
    public final Set running = new HashSet();
    public final Set pending = new HashSet();
    public final Map byKey = new HashMap();

    public void refresh(TaskSlot slot) {
        slot.onUpdate.run();
    }
}
