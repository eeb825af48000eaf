// Stand-in for a media library's track selection interface.
package trackselection;

public interface TrackSelection {
}
