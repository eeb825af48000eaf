// Stand-in for a media extractor's seek map: the stream's duration and whether it can seek.
package extract;

/** Duration in microseconds (Long.MIN_VALUE + 1 when unknown) and seekability. */
public class SeekInfo {
    private final long durationUs;
    private final boolean seekable;

    public SeekInfo(long durationUs, boolean seekable) {
        this.durationUs = durationUs;
        this.seekable = seekable;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public boolean isSeekable() {
        return seekable;
    }
}
