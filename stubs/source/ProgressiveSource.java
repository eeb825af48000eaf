// Stand-in for a media player's progressive media period: seek info, duration and preparation state.
package source;

import extract.SeekInfo;

/** A progressively loaded source; DispatchTask kind 8 applies its seek info. */
public final class ProgressiveSource {
    public interface Listener {
        void onSourceInfoRefreshed(long durationUs, boolean seekable, boolean dynamic);
    }

    public final Listener listener;
    public Object headerMetadata;
    public boolean lengthKnown;
    public SeekInfo seekInfo;
    public long durationUs;
    public boolean live;
    public int dataType;
    public boolean prepared;

    public ProgressiveSource(Listener listener) {
        this.listener = listener;
    }

    /** Marks the source prepared, so later seek info only refreshes the listener. */
    public void finishPrepare() {
        prepared = true;
    }
}
