// Stand-in for a media library's fallback options of a failed load (locations and tracks, each with how many are excluded).
package trackselection;

public final class FallbackOptions {
    public final int locations;
    public final int excludedLocations;
    public final int tracks;
    public final int excludedTracks;

    public FallbackOptions(int locations, int excludedLocations, int tracks, int excludedTracks) {
        this.locations = locations;
        this.excludedLocations = excludedLocations;
        this.tracks = tracks;
        this.excludedTracks = excludedTracks;
    }
}
