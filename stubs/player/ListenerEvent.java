// Stand-in for a media player's listener event: what changed (kind) and its new value.
package player;

/** An event for player listeners. */
public final class ListenerEvent {
    public final int kind;
    public final Object payload;

    public ListenerEvent(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }
}
