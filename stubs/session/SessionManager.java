// Stand-in for a media player's DRM session manager; no DRM is done, sessions only record what they were acquired for.
package session;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;

import core.TrackFormat;

/** Hands out sessions while in use (activeCount > 0) and keeps the references that hold them. */
public final class SessionManager {
    /** A session for one format on one playback looper. */
    public static final class Session {
        public final Looper looper;
        public final Object dispatcher;
        public final TrackFormat format;

        public Session(Looper looper, Object dispatcher, TrackFormat format) {
            this.looper = looper;
            this.dispatcher = dispatcher;
            this.format = format;
        }
    }

    public int activeCount;
    public Looper playbackLooper;
    public final Collection references = new ArrayList();

    public Object acquire(Looper looper, Object dispatcher, TrackFormat format, boolean flag) {
        return new Session(looper, dispatcher, format);
    }
}
