/*
 * Cuts data into consecutive frameSize-byte frames starting at offset 0, with no content checks,
 * and scores its fit only by whether the length is an exact multiple of frameSize.
 */
package app.framing;

import java.util.ArrayList;

import app.opus.OpusWavUtil;

import app.chunk.FileChunk;

/**
 * Fixed-size frame splitting. Divides data into equal chunks
 * of frameSize bytes with no marker detection.
 */
public final class FixedFrameFormat implements FrameFormat {

    public final int frameSize;

    public FixedFrameFormat(int frameSize) {
        this.frameSize = frameSize;
    }

    @Override
    public final FileChunk split(byte[] data) {
        ArrayList<byte[]> frames = new ArrayList<byte[]>();
        int pos = 0;
        // A trailing remainder shorter than a frame is dropped. For example, 250 bytes with
        // frameSize 80 gives 3 frames and loses the last 10 bytes.
        while (pos + frameSize <= data.length) {
            frames.add(OpusWavUtil.copyRange(pos, pos + frameSize, data));
            pos += frameSize;
        }
        return new FileChunk(frames, name(), 0);
    }

    @Override
    public final String name() {
        return "Fixed" + frameSize + "B";
    }

    @Override
    public final double confidence(byte[] data) {
        // Deliberately low scores: 0.3 when the length divides evenly and 0.1 otherwise, so
        // content-aware formats can outrank this one.
        return (data.length % frameSize == 0) ? 0.3 : 0.1;
    }
}
