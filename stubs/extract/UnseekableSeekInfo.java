// Stand-in for a media extractor's seek map of a stream that cannot seek.
package extract;

/** Seek info that never allows seeking. */
public final class UnseekableSeekInfo extends SeekInfo {
    public UnseekableSeekInfo(long durationUs) {
        super(durationUs, false);
    }
}
