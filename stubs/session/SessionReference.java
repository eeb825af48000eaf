// Stand-in for a media player's reference to a DRM session, acquired later on the playback thread.
package session;

/** A reference that gets its session from manager unless released first. */
public final class SessionReference {
    public final SessionManager manager;
    public final Object dispatcher;
    public boolean released;
    public Object session;

    public SessionReference(SessionManager manager, Object dispatcher) {
        this.manager = manager;
        this.dispatcher = dispatcher;
    }
}
