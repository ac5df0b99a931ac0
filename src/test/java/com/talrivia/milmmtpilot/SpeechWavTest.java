/*
 * Checks SpeechWav.write, which turns float samples into a mono 16-bit PCM WAV stream with a
 * 44-byte header and refuses unusable audio without writing anything.
 */
package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class SpeechWavTest {
    @Test
    public void writesMonoPcmWavHeader() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Three samples give 6 data bytes, so the RIFF size is 36 + 6, the byte rate is 16000 × 2
        // = 32000 and the block align is 2. 0.5 maps to 16384, and −2 is clamped to −32767.
        SpeechWav.write(out, new float[] {0.5f, -2f, 0f}, 16000);
        byte[] wav = out.toByteArray();
        ByteBuffer le = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 6, wav.length);
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        assertEquals(36 + 6, le.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, StandardCharsets.US_ASCII));
        assertEquals(16, le.getInt(16));
        assertEquals(1, le.getShort(20));
        assertEquals(1, le.getShort(22));
        assertEquals(16000, le.getInt(24));
        assertEquals(32000, le.getInt(28));
        assertEquals(2, le.getShort(32));
        assertEquals(16, le.getShort(34));
        assertEquals("data", new String(wav, 36, 4, StandardCharsets.US_ASCII));
        assertEquals(6, le.getInt(40));
        assertEquals(16384, le.getShort(44));
        assertEquals(-32767, le.getShort(46));
    }

    @Test
    public void refusesSilentEmptyAndNonFiniteAudio() {
        // Near-silent (peak 0.00001), empty, NaN and infinite inputs must each throw IOException.
        // The stream must stay empty, so validation runs before any header byte is written.
        float[][] inputs = {{0f, 0.00001f}, {}, {0.5f, Float.NaN}, {Float.POSITIVE_INFINITY}};
        for (float[] samples : inputs) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                SpeechWav.write(out, samples, 16000);
                fail("accepted " + samples.length + " samples");
            } catch (IOException expected) {
                assertEquals(0, out.size());
            }
        }
    }
}
