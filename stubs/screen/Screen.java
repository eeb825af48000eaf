// Stand-in for a UI library's screen: its current snapshot, the actions posted to it and a change callback.
package screen;

import java.util.HashMap;
import java.util.Map;

/** Posted actions are kept by code, the latest per code. */
public final class Screen {
    public interface Changes {
        void notifyChanged();
    }

    public Snapshot snapshot = new Snapshot();
    public final Map<Integer, Action> posted = new HashMap<>();
    public final Changes changes;

    public Screen(Changes changes) {
        this.changes = changes;
    }

    public Snapshot currentSnapshot() {
        return snapshot;
    }

    /** Posts action under code; the action already names the snapshot it applies to. */
    public void post(Snapshot snapshot, int code, Action action) {
        posted.put(code, action);
    }
}
