// Stand-in for a streaming player's media playlist entry; fetching the playlist itself is not rebuilt.
package playlist;

import android.net.Uri;

/** One media playlist: loads now when forced, else marks a load pending. */
public final class PlaylistEntry {
    public final Uri url;
    public boolean loadPending;
    /** Where the playlist was last loaded from. */
    public Uri loadedFrom;

    public PlaylistEntry(Uri url) {
        this.url = url;
    }

    public void load(boolean force) {
        if (force) {
            loadFrom(url);
        } else {
            loadPending = true;
        }
    }

    public void loadFrom(Uri url) {
        loadedFrom = url;
    }
}
