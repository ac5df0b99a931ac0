/*
 * Encodes float audio as a 16-bit mono PCM WAV stream. It first rejects input that is empty,
 * oversized, non-finite or silent, then writes the 44-byte RIFF header and each sample in
 * little-endian order through one byte helper.
 */
package com.talrivia.milmmtpilot;

import java.io.IOException;
import java.io.OutputStream;

final class SpeechWav {
    // Fits inside a 32-bit RIFF container.
    static void write(OutputStream out, float[] samples, int sampleRate) throws IOException {
        // The length cap keeps 44 header bytes plus two bytes per sample within int range, so
        // dataBytes and the RIFF size cannot overflow.
        if (sampleRate <= 0 || samples.length == 0 || samples.length > (Integer.MAX_VALUE - 44) / 2) {
            throw new IOException("Invalid speech audio");
        }
        // Input counts as audible once any sample's magnitude exceeds 0.0001, so all-silent audio
        // fails instead of yielding an empty WAV.
        boolean audible = false;
        for (float sample : samples) {
            if (!Float.isFinite(sample)) {
                throw new IOException("Invalid speech audio");
            }
            audible |= Math.abs(sample) > 0.0001f;
        }
        if (!audible) {
            throw new IOException("No speech generated");
        }

        int dataBytes = samples.length * 2;
        out.write(new byte[] {'R', 'I', 'F', 'F'});
        // The RIFF size counts everything after this field: the remaining 36 header bytes plus the
        // sample data.
        le(out, 36 + dataBytes, 4);
        out.write(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
        le(out, 16, 4);
        le(out, 1, 2); // PCM
        le(out, 1, 2); // mono
        le(out, sampleRate, 4);
        // Byte rate and block align follow from one channel of two-byte samples.
        le(out, sampleRate * 2, 4);
        le(out, 2, 2);
        le(out, 16, 2);
        out.write(new byte[] {'d', 'a', 't', 'a'});
        le(out, dataBytes, 4);
        for (float sample : samples) {
            // Samples are clamped to [-1, 1] and scaled by 32767, e.g. 0.5 gives round(16383.5) =
            // 16384 and -1.5 gives -32767.
            le(out, Math.round(Math.max(-1f, Math.min(1f, sample)) * Short.MAX_VALUE), 2);
        }
    }

    /**
     * Emits the low bytes least significant first, so -1 written with two bytes becomes 0xFF 0xFF.
     */
    private static void le(OutputStream out, int value, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) {
            out.write((value >>> (i * 8)) & 0xFF);
        }
    }
}
