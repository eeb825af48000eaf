// Stand-in for a media player's message: a type and payload for a target component.
package player;

/** A message for target; PlayerInternal.deliver hands it over. */
public final class PlayerMessage {
    public interface Target {
        void handleMessage(int type, Object payload) throws PlayerException;
    }

    public final Target target;
    public final int type;
    public final Object payload;

    public PlayerMessage(Target target, int type, Object payload) {
        this.target = target;
        this.type = type;
        this.payload = payload;
    }
}
