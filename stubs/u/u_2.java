// Stand-in for a minified media-library class: a parsable byte array (data a_4, position b, limit c).
package u;

import java.nio.charset.StandardCharsets;

public class u_2 {
    public byte[] a_4;
    public int b;
    public int c;

    public u_2(byte[] data) {
        this.a_4 = data;
        this.c = data.length;
    }

    /** Reads an unsigned byte. */
    public int v() {
        return a_4[b++] & 0xff;
    }

    /** Reads a big-endian unsigned 16-bit value. */
    public int A() {
        return v() << 8 | v();
    }

    /** Reads a big-endian unsigned 24-bit value. */
    public int x() {
        return A() << 8 | v();
    }

    /** Reads a big-endian 32-bit int. */
    public int f() {
        return x() << 8 | v();
    }

    /** Reads a big-endian 32-bit value whose top bit the caller has seen clear. */
    public int y() {
        return f();
    }

    /** Reads a big-endian 64-bit long. */
    public long o() {
        return (f() & 0xffffffffL) << 32 | (f() & 0xffffffffL);
    }

    /** Reads a little-endian unsigned 32-bit value. */
    public long l() {
        return (v() | v() << 8 | v() << 16 | (long) v() << 24) & 0xffffffffL;
    }

    public void G(int position) {
        b = position;
    }

    public void H(int bytes) {
        b += bytes;
    }

    /** Copies length bytes into out at offset and advances past them. */
    public void d(int offset, int length, byte[] out) {
        System.arraycopy(a_4, b, out, offset, length);
        b += length;
    }

    /** Reads length bytes as UTF-8. */
    public String s(int length) {
        String value = new String(a_4, b, length, StandardCharsets.UTF_8);
        b += length;
        return value;
    }

    /** Reads length bytes as UTF-8, ending the text at the first zero byte. */
    public String q(int length) {
        int end = b;
        while (end < b + length && a_4[end] != 0) {
            end++;
        }
        String value = new String(a_4, b, end - b, StandardCharsets.UTF_8);
        b += length;
        return value;
    }
}
