/*
 * Keeps per-stream state across reads. position counts the header bytes matched or skipped, and
 * headerDone ends filtering, so one instance serves exactly one stream.
 */
package app.header;

/**
 * Strips the file header the device sends before a file it streams from its start: the 49-byte
 * name packet (12 5B 20 ..., the file name and the byte count that follows), as on the BLE
 * audio-file channel. It is taken off the front of a TCP audio stream even when it arrives split
 * over several reads; a stream that does not start with it passes through unchanged.
 */
public final class HeaderState {
    public static final int HEADER_LENGTH = 49;
    /** The packet start and its command, 0x20, that mark the header. */
    public static final byte[] HEADER_START = {0x12, 0x5B, 0x20};

    /** Header bytes consumed so far. */
    public int position;
    /** True once the stream start has been checked; later data passes through unchanged. */
    public boolean headerDone;

    public byte[] filter(byte[] data) {
        if (headerDone) return data;
        int i = 0;
        // Matches the three-byte start one byte at a time, so it can continue where the previous
        // read stopped.
        while (i < data.length && position < HEADER_START.length && data[i] == HEADER_START[position]) {
            i++;
            position++;
        }
        // A read that ends partway through the start returns nothing yet. For example, reads of 12
        // and then 41 ... give back 12 41 ..., with the held 12 replayed from HEADER_START.
        if (position < HEADER_START.length && i < data.length) {
            // Not the header after all: hand back the bytes held so far, then the rest.
            headerDone = true;
            byte[] out = new byte[position + data.length - i];
            System.arraycopy(HEADER_START, 0, out, 0, position);
            System.arraycopy(data, i, out, position, data.length - i);
            position = 0;
            return out;
        }
        // After the start, the remaining 46 header bytes are dropped whatever they contain, so a
        // 60-byte first read returns its last 11 bytes.
        int skip = Math.min(data.length - i, HEADER_LENGTH - position);
        i += skip;
        position += skip;
        if (position == HEADER_LENGTH) headerDone = true;
        return java.util.Arrays.copyOfRange(data, i, data.length);
    }
}
