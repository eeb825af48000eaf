// Stand-in for a minified media-library class: the fallback options of a failed load (locations and tracks, each with how many are excluded).
package q;

public final class c_2 {
    public final int locations;
    public final int excludedLocations;
    public final int tracks;
    public final int excludedTracks;

    public c_2(int locations, int excludedLocations, int tracks, int excludedTracks) {
        this.locations = locations;
        this.excludedLocations = excludedLocations;
        this.tracks = tracks;
        this.excludedTracks = excludedTracks;
    }
}
