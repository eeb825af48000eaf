package app.framing;

import app.chunk.FileChunk;

public interface FrameFormat {
    String name();

    /**
     * The formats here drop trailing bytes that don't form a whole frame.
     */
    FileChunk split(byte[] data);

    /**
     * @return 0.0-1.0 confidence that this format fits the data
     */
    double confidence(byte[] data);
}
