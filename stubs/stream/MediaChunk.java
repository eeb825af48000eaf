// Stand-in for a streaming player's media chunk, tied to the playlist it came from.
package stream;

import android.net.Uri;

/** A loaded chunk and its playlist's address. */
public final class MediaChunk {
    public final Uri playlistUri;

    public MediaChunk(Uri playlistUri) {
        this.playlistUri = playlistUri;
    }
}
