// Stand-in for a UI library's action posted against a screen snapshot.
package screen;

/** An action of kind on snapshot. */
public final class Action {
    public final Snapshot snapshot;
    public final int kind;

    public Action(Snapshot snapshot, int kind) {
        this.snapshot = snapshot;
        this.kind = kind;
    }
}
