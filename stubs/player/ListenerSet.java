// Stand-in for a media player's listener set: delivers each event to every listener in order.
package player;

import java.util.concurrent.CopyOnWriteArrayList;

/** The listeners of one player; send(..) delivers an event to all of them. */
public final class ListenerSet {
    public interface Listener {
        void onEvent(int eventFlag, Object event);
    }

    public final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    public void send(int eventFlag, Object event) {
        for (Listener listener : listeners) {
            listener.onEvent(eventFlag, event);
        }
    }
}
