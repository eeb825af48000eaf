// Stand-in for a minified media-library class: a seek table of sample numbers and byte offsets.
package y;

public final class p0_2 {
    public final long[] sampleNumbers;
    public final long[] offsets;
    public final int kind;

    public p0_2(long[] sampleNumbers, long[] offsets, int kind) {
        this.sampleNumbers = sampleNumbers;
        this.offsets = offsets;
        this.kind = kind;
    }
}
