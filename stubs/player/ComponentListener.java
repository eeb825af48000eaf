// Stand-in for a media player's listener to its components, tied to the player it reports to.
package player;

import render.RenderListener;

/** Listens to the player's renderers on behalf of player. */
public final class ComponentListener implements RenderListener {
    public final PlayerImpl player;

    public ComponentListener(PlayerImpl player) {
        this.player = player;
    }
}
