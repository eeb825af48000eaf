// Stand-in for a media player's renderer event listener; its events reach the player through ComponentListener.
package render;

/** Listens to renderer events. */
public interface RenderListener {
}
