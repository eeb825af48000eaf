// Stand-in for a media library's parsable byte array: a reader over data, from position up to limit.
package util;

import java.nio.charset.StandardCharsets;

public class ParsableByteArray {
    public byte[] data;
    public int position;
    public int limit;

    public ParsableByteArray(byte[] data) {
        this.data = data;
        this.limit = data.length;
    }

    /** Reads an unsigned byte. */
    public int readUnsignedByte() {
        return data[position++] & 0xff;
    }

    /** Reads a big-endian unsigned 16-bit value. */
    public int readUnsignedShort() {
        return readUnsignedByte() << 8 | readUnsignedByte();
    }

    /** Reads a big-endian unsigned 24-bit value. */
    public int readUnsignedInt24() {
        return readUnsignedShort() << 8 | readUnsignedByte();
    }

    /** Reads a big-endian 32-bit int. */
    public int readInt() {
        return readUnsignedInt24() << 8 | readUnsignedByte();
    }

    /** Reads a big-endian 32-bit value whose top bit the caller has seen clear. */
    public int readUnsignedIntToInt() {
        // The library's class throws IllegalStateException when the top bit is set; this stub
        // returns the negative int.
        return readInt();
    }

    /** Reads a big-endian 64-bit long. */
    public long readLong() {
        return (readInt() & 0xffffffffL) << 32 | (readInt() & 0xffffffffL);
    }

    /** Reads a little-endian unsigned 32-bit value. */
    public long readLittleEndianUnsignedInt() {
        return (readUnsignedByte() | readUnsignedByte() << 8 | readUnsignedByte() << 16
                | (long) readUnsignedByte() << 24) & 0xffffffffL;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void skipBytes(int bytes) {
        position += bytes;
    }

    /** Copies length bytes into out at offset and advances past them. */
    public void readBytes(int offset, int length, byte[] out) {
        System.arraycopy(data, position, out, offset, length);
        position += length;
    }

    /** Reads length bytes as UTF-8. */
    public String readString(int length) {
        String value = new String(data, position, length, StandardCharsets.UTF_8);
        position += length;
        return value;
    }

    /** Reads length bytes as UTF-8, ending the text at the first zero byte. */
    public String readNullTerminatedString(int length) {
        // The library's class drops only a zero in the last of the length bytes; this stub stops
        // at the first zero.
        int end = position;
        while (end < position + length && data[end] != 0) {
            end++;
        }
        String value = new String(data, position, end - position, StandardCharsets.UTF_8);
        position += length;
        return value;
    }
}
