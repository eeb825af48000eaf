// Stand-in for a media library's FLAC seek table: sample numbers and byte offsets.
package extract;

public final class SeekTable {
    public final long[] sampleNumbers;
    public final long[] offsets;
    public final int kind;

    public SeekTable(long[] sampleNumbers, long[] offsets, int kind) {
        this.sampleNumbers = sampleNumbers;
        this.offsets = offsets;
        this.kind = kind;
    }
}
