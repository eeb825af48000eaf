// Stand-in for a media player's playback info update sent from its internal thread.
package player;

/** A new state, the acknowledgements it settles and an optional discontinuity. */
public final class StateUpdate {
    public final PlayerState state;
    public final int ackCount;
    public final boolean hasDiscontinuity;
    public final int discontinuityReason;

    public StateUpdate(PlayerState state, int ackCount, boolean hasDiscontinuity, int discontinuityReason) {
        this.state = state;
        this.ackCount = ackCount;
        this.hasDiscontinuity = hasDiscontinuity;
        this.discontinuityReason = discontinuityReason;
    }
}
