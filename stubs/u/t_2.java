// Stand-in for a minified media-library class: a bit reader over a byte array (data b, byte offset c, bit offset d).
package u;

public class t_2 {
    public byte[] b;
    public int c;
    public int d;
    private int limit;

    public t_2(byte[] data, int byteOffset, int bitOffset) {
        this.b = data;
        this.c = byteOffset;
        this.d = bitOffset;
        this.limit = data.length;
    }

    /** Starts over at bit 0 of data, of which length bytes are readable. */
    public void o(byte[] data, int length) {
        b = data;
        c = 0;
        d = 0;
        limit = length;
    }

    /** Bits left to read. */
    public int b() {
        return (limit - c) * 8 - d;
    }

    public boolean h() {
        return i(1) == 1;
    }

    /** Reads bits (at most 32) most significant first. */
    public int i(int bits) {
        int value = 0;
        for (int n = 0; n < bits; n++) {
            value = value << 1 | (b[c] >> (7 - d) & 1);
            r();
        }
        return value;
    }

    /** Skips one bit. */
    public void r() {
        if (++d == 8) {
            d = 0;
            c++;
        }
    }

    public void s(int bits) {
        c += (d + bits) / 8;
        d = (d + bits) % 8;
    }

    /** Fails when the position has run past the readable bytes. */
    public void a() {
        if (c > limit || c == limit && d > 0) {
            throw new IllegalStateException("bit position past limit: " + c + "." + d + " > " + limit);
        }
    }
}
