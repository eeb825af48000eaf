// Stand-in for a media player's checked playback exception.
package player;

/** A failure while the player handles a message. */
public final class PlayerException extends Exception {
    public PlayerException(Throwable cause) {
        super(cause);
    }
}
