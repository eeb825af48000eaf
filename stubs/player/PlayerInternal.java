// Stand-in for a media player's internal playback thread side: delivers messages to their targets.
package player;

/** The player's internal side; deliver runs a message on the calling thread. */
public final class PlayerInternal {
    public static void deliver(PlayerMessage message) throws PlayerException {
        message.target.handleMessage(message.type, message.payload);
    }
}
