// Stand-in for a media player's track format; DispatchTask kind 5 only passes it on to the session manager.
package core;

/** A track's format, handed to the session manager as it is. */
public final class TrackFormat {
}
