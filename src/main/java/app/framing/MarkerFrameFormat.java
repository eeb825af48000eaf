/*
 * Splits audio byte streams into frames in one of three ways chosen by mode: two cut at each 0x5B
 * 0x50 marker pair, and one reads 8-byte headers whose first four bytes give a little-endian
 * payload length. name and confidence switch on the same mode, so each mode scores only its own
 * framing. confidence inspects at most the first 2000 bytes, while split processes the whole
 * array. Every chunk is returned with a realignment count of 0.
 */
package app.framing;

import java.util.ArrayList;

import app.opus.OpusWavUtil;

import app.chunk.FileChunk;

/**
 * Splits data into frames either on the 2-byte marker 0x5B 0x50
 * or by length-prefixed Telink headers.
 */
public final class MarkerFrameFormat implements FrameFormat {

    /**
     * Format mode.
     * 0: split on 5B50, keep fragments longer than 1 byte
     * 1: split on 5B50, keep only 80-byte fragments
     * other: Telink framing, 8-byte header starting with a 4-byte LE payload size, payload max 2048 bytes
     */
    public final int mode;

    public MarkerFrameFormat(int mode) {
        this.mode = mode;
    }

    @Override
    public final FileChunk split(byte[] data) {
        switch (mode) {
            case 0:
                ArrayList<byte[]> legacyFrames = new ArrayList<byte[]>();
                int legacyStart = 0;
                // The loop stops one byte early so data[i + 1] stays in range. A marker is
                // consumed by moving the start past both of its bytes.
                for (int i = 0; i < data.length - 1; i++) {
                    if ((data[i] & 0xFF) == 0x5B && (data[i + 1] & 0xFF) == 0x50) {
                        // A marker at index 0, or two markers back to back, produces no fragment
                        // because i equals the start.
                        if (i > legacyStart) {
                            byte[] fragment = OpusWavUtil.copyRange(legacyStart, i, data);
                            if (fragment.length > 1) {
                                legacyFrames.add(fragment);
                            }
                        }
                        legacyStart = i + 2;
                    }
                }
                // Bytes after the last marker form a final fragment under the same size rule; with
                // no marker at all, the whole array becomes one frame if it is longer than 1 byte.
                // For example, AA BB 5B 50 CC keeps [AA BB] and drops [CC].
                if (legacyStart < data.length) {
                    byte[] remaining = OpusWavUtil.copyRange(legacyStart, data.length, data);
                    if (remaining.length > 1) {
                        legacyFrames.add(remaining);
                    }
                }
                return new FileChunk(legacyFrames, name(), 0);

            case 1:
                ArrayList<byte[]> strictFrames = new ArrayList<byte[]>();
                int strictStart = 0;
                for (int i = 0; i < data.length - 1; i++) {
                    if ((data[i] & 0xFF) == 0x5B && (data[i + 1] & 0xFF) == 0x50) {
                        if (i > strictStart) {
                            byte[] fragment = OpusWavUtil.copyRange(strictStart, i, data);
                            // Only fragments of exactly 80 bytes survive; all other lengths are
                            // discarded without any record.
                            if (fragment.length == 80) {
                                strictFrames.add(fragment);
                            }
                        }
                        strictStart = i + 2;
                    }
                }
                if (strictStart < data.length) {
                    byte[] remaining = OpusWavUtil.copyRange(strictStart, data.length, data);
                    if (remaining.length == 80) {
                        strictFrames.add(remaining);
                    }
                }
                return new FileChunk(strictFrames, name(), 0);

            default:
                ArrayList<byte[]> telinkFrames = new ArrayList<byte[]>();
                int pos = 0;
                while (pos + 8 <= data.length) {
                    // The size comes from header bytes 0–3 in little-endian order, and bytes 4–7
                    // are skipped. A value with the top bit set comes out negative and fails the
                    // check below. For example, 10 00 00 00 gives 16, so the payload is bytes
                    // pos+8 through pos+23.
                    int payloadSize = (data[pos] & 0xFF)
                            | ((data[pos + 1] & 0xFF) << 8)
                            | ((data[pos + 2] & 0xFF) << 16)
                            | ((data[pos + 3] & 0xFF) << 24);
                    // An implausible size makes the loop slide one byte and retry, so junk between
                    // frames is skipped byte by byte.
                    if (payloadSize <= 0 || payloadSize > 2048) {
                        pos++;
                        continue;
                    }
                    // A final frame whose payload runs past the end stops splitting, and its
                    // partial payload is dropped.
                    if (pos + 8 + payloadSize <= data.length) {
                        telinkFrames.add(OpusWavUtil.copyRange(pos + 8, pos + 8 + payloadSize, data));
                        pos += 8 + payloadSize;
                    } else {
                        break;
                    }
                }
                return new FileChunk(telinkFrames, name(), 0);
        }
    }

    @Override
    public final String name() {
        switch (mode) {
            case 0: return "5B50";
            case 1: return "5B50_Strict80";
            default: return "TelinkFramed";
        }
    }

    @Override
    public final double confidence(byte[] data) {
        switch (mode) {
            case 0: {
                int sample = Math.min(data.length, 2000);
                int markerCount = 0;
                for (int i = 0; i < sample - 1; i++) {
                    if ((data[i] & 0xFF) == 0x5B && (data[i + 1] & 0xFF) == 0x50) {
                        markerCount++;
                    }
                }
                if (markerCount < 2) {
                    return 0;
                }
                // The average spacing estimates fragment size; for example, 2000 sampled bytes
                // with 19 markers gives 100 and a score of 0.9.
                double avgFrame = (double) sample / (markerCount + 1);
                if (avgFrame > 20 && avgFrame < 200) {
                    return 0.9;
                }
                // Large spacing with at least 3 markers scores 0.5. Everything else scores 0.2:
                // spacing of 20 or less, or spacing of 200 or more with exactly 2 markers.
                if (avgFrame >= 200 && markerCount >= 3) {
                    return 0.5;
                }
                return 0.2;
            }
            case 1: {
                int sample = Math.min(data.length, 2000);
                int markerCount = 0;
                for (int i = 0; i < sample - 1; i++) {
                    if ((data[i] & 0xFF) == 0x5B && (data[i + 1] & 0xFF) == 0x50) {
                        markerCount++;
                    }
                }
                if (markerCount < 2) {
                    return 0;
                }

                // Fragment sizes are collected the same way split does, but only within the sample
                // and without the trailing fragment.
                java.util.ArrayList<Integer> fragmentSizes = new java.util.ArrayList<Integer>();
                int start = 0;
                for (int i = 0; i < sample - 1; i++) {
                    if ((data[i] & 0xFF) == 0x5B && (data[i + 1] & 0xFF) == 0x50) {
                        if (i > start) {
                            fragmentSizes.add(i - start);
                        }
                        start = i + 2;
                    }
                }
                if (fragmentSizes.isEmpty()) {
                    return 0;
                }

                int exact80Count = 0;
                for (Integer size : fragmentSizes) {
                    if (size == 80) {
                        exact80Count++;
                    }
                }

                double ratio = (double) exact80Count / fragmentSizes.size();
                // The score is all or nothing: more than 70% of fragments at exactly 80 bytes
                // gives 0.95, otherwise 0. For example, 8 of 10 gives a ratio of 0.8 and a score
                // of 0.95.
                return ratio > 0.7 ? 0.95 : 0.0;
            }
            default: {
                if (data.length < 16) {
                    return 0;
                }
                int pos = 0;
                int validHeaders = 0;
                int sample = Math.min(data.length, 2000);
                while (pos + 8 <= sample) {
                    int payloadSize = (data[pos] & 0xFF)
                            | ((data[pos + 1] & 0xFF) << 8)
                            | ((data[pos + 2] & 0xFF) << 16)
                            | ((data[pos + 3] & 0xFF) << 24);
                    // The size limit here is 500, stricter than split's 2048. The first bad header
                    // also stops counting instead of sliding, so only consecutive valid frames
                    // from offset 0 are scored.
                    if (payloadSize <= 0 || payloadSize > 500) {
                        break;
                    }
                    // Completeness is tested against the full data length, not the sample, so a
                    // counted frame may extend past 2000 bytes.
                    if (pos + 8 + payloadSize <= data.length) {
                        validHeaders++;
                        pos += 8 + payloadSize;
                    } else {
                        break;
                    }
                }
                // Confidence rises in steps with the number of valid chained headers: 10 or more,
                // 5 or more, 3 or more, else 0.
                if (validHeaders >= 10) {
                    return 0.95;
                }
                if (validHeaders >= 5) {
                    return 0.8;
                }
                if (validHeaders >= 3) {
                    return 0.5;
                }
                return 0;
            }
        }
    }
}
