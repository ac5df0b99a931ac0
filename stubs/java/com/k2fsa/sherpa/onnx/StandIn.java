/*
 * Helper of the sherpa-onnx stand-ins (no sherpa-onnx class of its own): reads the stand-in
 * model files, which are "key value" text lines, checks token tables, and runs Debian's espeak-ng
 * to turn text into float samples.
 */
package com.k2fsa.sherpa.onnx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

final class StandIn {
    private StandIn() {}

    /** Lines of a model file; a missing or unreadable file fails the way a bad model path does. */
    static List<String> lines(String path) {
        try {
            return Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("Cannot read model file: " + path, e);
        }
    }

    /** Every value of key in lines of the form "key value", in file order. */
    static List<String> values(List<String> lines, String key) {
        List<String> found = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith(key + " ")) found.add(line.substring(key.length() + 1).trim());
        }
        return found;
    }

    static String value(List<String> lines, String key, String path) {
        List<String> found = values(lines, key);
        if (found.isEmpty()) throw new IllegalArgumentException("No " + key + " in " + path);
        return found.get(0);
    }

    /** A token table has lines "symbol id"; a CR left at a line end makes the id unreadable. */
    static void checkTokens(String path) {
        for (String line : lines(path)) {
            int space = line.lastIndexOf(' ');
            try {
                Integer.parseInt(line.substring(space + 1));
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                throw new IllegalArgumentException("Bad token line in " + path + ": " + line);
            }
        }
    }

    /** Speaks text with espeak-ng and returns its samples; the rate is stored in rate[0]. */
    static float[] speak(String voice, int wordsPerMinute, String text, int[] rate) {
        try {
            Process process = new ProcessBuilder("espeak-ng", "-v", voice,
                    "-s", String.valueOf(wordsPerMinute), "--stdin", "--stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (OutputStream input = process.getOutputStream()) {
                input.write(text.getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream wav = new ByteArrayOutputStream();
            try (InputStream output = process.getInputStream()) {
                output.transferTo(wav);
            }
            if (process.waitFor() != 0) throw new IllegalStateException("espeak-ng failed");
            return pcm16(wav.toByteArray(), rate);
        } catch (IOException e) {
            throw new IllegalStateException("espeak-ng unavailable", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("espeak-ng interrupted", e);
        }
    }

    /**
     * Mono 16-bit WAV as written by espeak-ng. On stdout its chunk sizes are placeholders, so the
     * data runs to the end of the bytes.
     */
    private static float[] pcm16(byte[] wav, int[] rate) {
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.length < 44 || buffer.getInt(8) != 0x45564157 /* "WAVE" */) {
            throw new IllegalStateException("espeak-ng gave no WAV");
        }
        rate[0] = buffer.getInt(24);
        float[] samples = new float[(wav.length - 44) / 2];
        for (int i = 0; i < samples.length; i++) samples[i] = buffer.getShort(44 + 2 * i) / 32768f;
        return samples;
    }
}
