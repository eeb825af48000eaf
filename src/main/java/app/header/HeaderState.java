package app.header;

import wifi.transfer.UdpTransport;

/**
 * Strips the device's 4-byte reply (11 22 AA BB, the same bytes as UdpTransport.magicBytes) from
 * the start of a TCP audio stream, even when it arrives split over several reads.
 */
public final class HeaderState {
    /** Reply bytes matched so far. */
    public int position;
    /** True once the stream start has been checked; later data passes through unchanged. */
    public boolean headerDone;

    public byte[] filter(byte[] data) {
        if (headerDone) return data;
        byte[] magic = UdpTransport.magicBytes;
        int i = 0;
        while (i < data.length && position < magic.length && data[i] == magic[position]) {
            i++;
            position++;
        }
        if (position == magic.length) {
            headerDone = true;
            return java.util.Arrays.copyOfRange(data, i, data.length);
        }
        if (i == data.length) return new byte[0];
        // Not the reply after all: hand back the bytes held so far, then the rest.
        headerDone = true;
        byte[] out = new byte[position + data.length - i];
        System.arraycopy(magic, 0, out, 0, position);
        System.arraycopy(data, i, out, position, data.length - i);
        position = 0;
        return out;
    }
}
