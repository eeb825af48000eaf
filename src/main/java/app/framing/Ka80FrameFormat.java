/*
 * Splits data into 80-byte frames whose first byte is expected to lie in 0x48–0x4B. The start is
 * chosen by findAlignment, which scores candidate offsets by how many bytes at an 80-byte stride
 * fall in that range. split walks frame by frame, and when the stride looks lost it searches the
 * next 240 bytes for a better offset and counts each jump as a realignment. confidence reuses the
 * initial alignment and returns the fraction of stride hits.
 */
package app.framing;

import java.util.ArrayList;

import app.opus.OpusWavUtil;

import app.chunk.FileChunk;

/**
 * KA80: 80-byte frames, aligned so that the bytes at an 80-byte stride
 * fall in 0x48-0x4B; realigns when that stride is lost.
 */
public final class Ka80FrameFormat implements FrameFormat {

    /** Find the offset in [offset, offset + length) whose 80-byte stride has the most bytes in 0x48-0x4B. */
    public static int findAlignment(int offset, int length, byte[] data) {
        int bestOffset = offset;
        int bestCount = 0;
        // The end is clamped to the data length. If no candidate scores above zero, the starting
        // offset itself is returned.
        int end = Math.min(offset + length, data.length);

        for (int align = offset; align < end; align++) {
            // Up to 25 stride positions are checked, covering about 2000 bytes from the candidate
            // offset.
            int strideCols = 25;
            int count = 0;
            for (int t = 0; t < strideCols; t++) {
                int pos = align + t * 80;
                if (pos >= data.length) {
                    break;
                }
                int b = data[pos] & 0xFF;
                if (b >= 0x48 && b <= 0x4B) {
                    count++;
                }
            }
            // The comparison is strict, so the earliest offset wins a tie.
            if (count > bestCount) {
                bestCount = count;
                bestOffset = align;
            }
            // Early exit if we find a strong match
            if (bestCount >= 22) {
                break;
            }
        }
        return bestOffset;
    }

    @Override
    public final FileChunk split(byte[] data) {
        ArrayList<byte[]> frames = new ArrayList<byte[]>();
        // The initial search covers the first 320 bytes (four frame widths); any bytes before the
        // chosen offset are skipped.
        int offset = findAlignment(0, 320, data);
        int realignments = 0;

        while (offset + 80 <= data.length) {
            int b0 = data[offset] & 0xFF;
            boolean isOpusTOC = b0 >= 0x48 && b0 <= 0x4B;

            if (!isOpusTOC) {
                // Count strided positions (at 80-byte intervals) outside 0x48-0x4B
                int strideMissCount = 0;
                // Position t = 0 is the current frame start, already known to miss. So two misses
                // mean at least one of the next two frame starts also misses. For example, bytes
                // 0x00, 0x49, 0x10 at offset, +80 and +160 give 2 misses and trigger a search.
                for (int t = 0; t < 3; t++) {
                    int pos = offset + t * 80;
                    if (pos >= data.length) {
                        break;
                    }
                    int bi = data[pos] & 0xFF;
                    if (bi < 0x48 || bi > 0x4B) {
                        strideMissCount++;
                    }
                }
                if (strideMissCount >= 2) {
                    int newOffset = findAlignment(offset, 240, data);
                    // The search begins at offset, so a new offset is always further on and the
                    // loop still advances. If nothing better is found, the frame is kept as-is and
                    // the walk moves 80 bytes forward.
                    if (newOffset != offset) {
                        realignments++;
                        offset = newOffset;
                        continue;
                    }
                }
                frames.add(OpusWavUtil.copyRange(offset, offset + 80, data));
                offset += 80;
                continue;
            }

            frames.add(OpusWavUtil.copyRange(offset, offset + 80, data));
            offset += 80;
        }
        return new FileChunk(frames, name(), realignments);
    }

    @Override
    public final String name() {
        return "KA80";
    }

    @Override
    public final double confidence(byte[] data) {
        // Fewer than 160 bytes (two frames) is too little to judge, so the score is zero.
        if (data.length < 160) {
            return 0.0;
        }

        int bestOffset = findAlignment(0, 320, data);
        int strideCols = 25;
        int checkCount = 0;
        int opusCount = 0;

        for (int t = 0; t < strideCols; t++) {
            int pos = bestOffset + t * 80;
            if (pos >= data.length) {
                break;
            }
            checkCount++;
            int b = data[pos] & 0xFF;
            if (b >= 0x48 && b <= 0x4B) {
                opusCount++;
            }
        }

        if (checkCount == 0) {
            return 0.0;
        }
        // The hit fraction is the confidence; for example, 20 hits out of 25 checked positions
        // gives 0.8.
        double coverage = (double) opusCount / checkCount;
        return coverage;
    }
}
