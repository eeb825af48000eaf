// Stand-in for a media player's event dispatcher: a listener and the owner it dispatches for.
package player;

import render.RenderListener;

/** Dispatches events of owner to listener. */
public final class Dispatcher {
    public final Object owner;
    public final RenderListener listener;

    public Dispatcher(Object owner, RenderListener listener) {
        this.owner = owner;
        this.listener = listener;
    }
}
