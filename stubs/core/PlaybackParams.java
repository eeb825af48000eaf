// Stand-in for a media player's playback parameters; DispatchTask kind 10 only passes them on.
package core;

/** Playback parameters, passed on to listeners as they are. */
public final class PlaybackParams {
}
