/*
 * Holds a fixed set of layout values and a codec list, all set once by the constructor.
 */
package app.sorter;

import collect.RegularImmutableList;
import collect.ImmutableList;

public final class Config {
    public final int width;
    public final int[] offsets;
    public final int depth;
    public final int stride;
    public final int padding;
    public final int count;
    public final int height;
    public final ImmutableList codec;

    /**
     * Parameters take depth before offsets, unlike the field order; the offsets array is stored as
     * passed, so later changes by the caller show through.
     */
    public Config(int width, int depth, int[] offsets, int stride, int padding, int count, int height, RegularImmutableList codec) {
        this.width = width;
        this.offsets = offsets;
        this.depth = depth;
        this.stride = stride;
        this.padding = padding;
        this.count = count;
        this.height = height;
        this.codec = codec;
    }
}
