/*
 * Plain holder with final fields. The frame list is stored by reference, so later changes to it
 * show through frames.
 */
package app.chunk;

import java.util.List;

/**
 * What a FrameFormat cut from a recording: its Opus frames in order, the format's name, and how
 * often the split had to realign to find the next frame.
 */
public final class FileChunk {
    public final List<byte[]> frames;
    public final String name;
    public final int realignments;

    public FileChunk(List<byte[]> frames, String name, int realignments) {
        this.frames = frames;
        this.name = name;
        this.realignments = realignments;
    }
}
