// Stand-in for the device maker's native Opus decoder: decoding is handed to concentus (pure Java).
package com.lorralia.opusdecoder;

import io.github.jaredmdobson.concentus.OpusException;

/** Mono 16-bit. Like the native decoder it reports failure in return values, never by throwing. */
public class OpusDecoder {
    private io.github.jaredmdobson.concentus.OpusDecoder decoder;

    /** A rate Opus cannot decode (other than 8, 12, 16, 24 or 48 kHz) leaves it not ready. */
    public void create(int sampleRate) {
        try {
            decoder = new io.github.jaredmdobson.concentus.OpusDecoder(sampleRate, 1);
        } catch (OpusException | IllegalArgumentException e) {
            decoder = null;
        }
    }

    public boolean isReady() {
        return decoder != null;
    }

    /** Returns the samples decoded into pcm, or -1 for a packet that fails or when not ready. */
    public int decode(byte[] opus, short[] pcm) {
        if (decoder == null) {
            return -1;
        }
        try {
            return decoder.decode(opus, 0, opus.length, pcm, 0, pcm.length, false);
        } catch (OpusException | RuntimeException e) {
            return -1;
        }
    }

    public void release() {
        decoder = null;
    }
}
