// Stand-in for a streaming player's playlist tracker: the media playlists by their address.
package playlist;

import java.util.HashMap;
import java.util.Map;

/** Maps each playlist Uri to its PlaylistEntry. */
public final class PlaylistTracker {
    public final Map entries = new HashMap();
}
