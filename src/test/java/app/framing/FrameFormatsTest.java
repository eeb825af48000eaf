/*
 * Checks how three frame formats split a byte stream into the frames of a FileChunk and how
 * confident each format is that a stream matches it. The fixed format cuts whole 80-byte frames.
 * The 80-byte stride format finds its start and recovers when junk bytes break the stride. The
 * marker format has three modes, chosen by the constructor argument. Inputs are built by hand so
 * the expected frame counts and scores can be traced.
 */
package app.framing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.chunk.FileChunk;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class FrameFormatsTest {

    /** count 80-byte frames whose first byte is an Opus TOC (0x48) and the rest a counter. */
    private static byte[] ka80Frames(int count) {
        byte[] out = new byte[count * 80];
        for (int i = 0; i < out.length; i++) {
            // Body bytes depend on the frame index mod 32, so every frame is recognizable; for
            // example, frame 29's body bytes are 0x10 + 29 = 0x2D.
            out[i] = (byte) (i % 80 == 0 ? 0x48 : 0x10 + (i / 80) % 32);
        }
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    @Test
    public void fixedSplitsWholeFramesAndScoresExactMultiples() {
        byte[] data = new byte[250];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        FixedFrameFormat format = new FixedFrameFormat(80);
        FileChunk chunk = format.split(data);
        // 250 bytes make three whole frames (240 bytes), and the last 10 bytes are dropped. The
        // third frame holds bytes 160 to 239.
        assertEquals(3, chunk.frames.size());
        assertEquals((byte) 239, chunk.frames.get(2)[79]);
        assertEquals((byte) 160, chunk.frames.get(2)[0]);
        assertEquals("Fixed80B", chunk.name);
        assertEquals(0.1, format.confidence(data), 1e-9);
        // The same three frames score 0.3 when the input is an exact multiple of 80 and only 0.1
        // with the 10 extra bytes.
        assertEquals(0.3, format.confidence(new byte[240]), 1e-9);
    }

    @Test
    public void ka80AlignsPastLeadingJunkAndRealignsOnLostStride() {
        byte[] frames = ka80Frames(30);
        // 5 junk bytes before the first frame, 7 more after the 20th.
        byte[] data = concat(new byte[5], java.util.Arrays.copyOfRange(frames, 0, 1600), new byte[7],
                java.util.Arrays.copyOfRange(frames, 1600, frames.length));
        Ka80FrameFormat format = new Ka80FrameFormat();
        // The search has to skip the 5 leading zero bytes to land on the first header byte.
        assertEquals(5, Ka80FrameFormat.findAlignment(0, 320, data));
        FileChunk chunk = format.split(data);
        assertEquals(30, chunk.frames.size());
        // The total is 5 + 1600 + 7 + 800 = 2412 bytes. Only the 7-byte gap counts as a
        // realignment; the leading offset does not.
        assertEquals(1, chunk.realignments);
        assertArrayEquals(java.util.Arrays.copyOfRange(frames, 2320, 2400), chunk.frames.get(29));
        assertEquals(1.0, format.confidence(frames), 1e-9);
        // 159 bytes is one short of two frames and scores 0.
        assertEquals(0.0, format.confidence(new byte[159]), 1e-9);
    }

    @Test
    public void markerModesSplitOnFiveBFiftyAndTelinkHeaders() {
        byte[] legacy = {0x5B, 0x50, (byte) 0xAA, (byte) 0xBB, 0x5B, 0x50, (byte) 0xCC};
        FileChunk loose = new MarkerFrameFormat(0).split(legacy);
        // In mode 0 only the bytes between two markers form a frame, so 0xCC after the last marker
        // is dropped.
        assertEquals(1, loose.frames.size());
        assertArrayEquals(new byte[] {(byte) 0xAA, (byte) 0xBB}, loose.frames.get(0));

        byte[] marker = {0x5B, 0x50};
        byte[] strictData = concat(marker, new byte[80], marker, new byte[79], marker, new byte[80]);
        // In mode 1 the 79-byte middle frame is rejected, leaving the two 80-byte frames.
        assertEquals(2, new MarkerFrameFormat(1).split(strictData).frames.size());
        assertEquals(0.0, new MarkerFrameFormat(1).confidence(strictData), 1e-9);

        ByteArrayOutputStream telink = new ByteArrayOutputStream();
        telink.write(0x7F); // a stray byte: the scan slides one byte to resync
        for (int i = 0; i < 10; i++) {
            // Each record is this 8-byte header followed by 16 zero bytes, so ten records follow
            // the stray byte.
            telink.write(new byte[] {16, 0, 0, 0, 1, 2, 3, 4}, 0, 8);
            telink.write(new byte[16], 0, 16);
        }
        byte[] telinkData = telink.toByteArray();
        MarkerFrameFormat telinkFormat = new MarkerFrameFormat(2);
        assertEquals(10, telinkFormat.split(telinkData).frames.size());
        assertEquals("TelinkFramed", telinkFormat.split(telinkData).name);
        // confidence needs the data to start on a header
        assertEquals(0.0, telinkFormat.confidence(telinkData), 1e-9);
        // Without the stray byte the same ten records score 0.95.
        assertEquals(0.95, telinkFormat.confidence(java.util.Arrays.copyOfRange(telinkData, 1, telinkData.length)), 1e-9);
    }

    @Test
    public void markerConfidenceFollowsMarkerSpacing() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Markers end every 100-byte block and 100 trailing bytes follow, so the nineteen markers
        // are evenly spaced.
        for (int i = 0; i < 19; i++) {
            out.write(new byte[98], 0, 98);
            out.write(new byte[] {0x5B, 0x50}, 0, 2);
        }
        out.write(new byte[100], 0, 100);
        assertEquals(0.9, new MarkerFrameFormat(0).confidence(out.toByteArray()), 1e-9);
        // Four bytes holding a single marker score 0.
        assertEquals(0.0, new MarkerFrameFormat(0).confidence(new byte[] {0x5B, 0x50, 1, 2}), 1e-9);
    }
}
