// Stand-in for a media library's parsable bit array: a bit reader over data (byte offset, bit offset).
package util;

public class ParsableBitArray {
    public byte[] data;
    public int byteOffset;
    public int bitOffset;
    private int limit;

    public ParsableBitArray(byte[] data, int byteOffset, int bitOffset) {
        this.data = data;
        this.byteOffset = byteOffset;
        this.bitOffset = bitOffset;
        this.limit = data.length;
    }

    /** Starts over at bit 0 of data, of which length bytes are readable. */
    public void reset(byte[] data, int length) {
        this.data = data;
        byteOffset = 0;
        bitOffset = 0;
        limit = length;
    }

    /** Bits left to read. */
    public int bitsLeft() {
        return (limit - byteOffset) * 8 - bitOffset;
    }

    public boolean readBit() {
        return readBits(1) == 1;
    }

    /** Reads bits (at most 32) most significant first. */
    public int readBits(int bits) {
        // Unlike the library's class, whose reads and skips check the position against the limit
        // after each move, this stub's readBits, skipBit and skipBits never call
        // assertValidOffset.
        int value = 0;
        for (int n = 0; n < bits; n++) {
            value = value << 1 | (data[byteOffset] >> (7 - bitOffset) & 1);
            skipBit();
        }
        return value;
    }

    /** Skips one bit. */
    public void skipBit() {
        if (++bitOffset == 8) {
            bitOffset = 0;
            byteOffset++;
        }
    }

    public void skipBits(int bits) {
        byteOffset += (bitOffset + bits) / 8;
        bitOffset = (bitOffset + bits) % 8;
    }

    /** Fails when the position has run past the readable bytes. */
    public void assertValidOffset() {
        if (byteOffset > limit || byteOffset == limit && bitOffset > 0) {
            throw new IllegalStateException("bit position past limit: " + byteOffset + "." + bitOffset + " > " + limit);
        }
    }
}
