/*
 * Detects speech in 16 kHz audio by cutting incoming samples into 512-sample windows of 32 ms
 * each. Each window is fed to a Silero VAD, whose speech flag drives a PauseCounter.
 */
package com.talrivia.milmmtpilot;

import com.k2fsa.sherpa.onnx.SileroVadModelConfig;
import com.k2fsa.sherpa.onnx.Vad;
import com.k2fsa.sherpa.onnx.VadModelConfig;

import java.util.Arrays;

final class SpeechEndpoint implements AutoCloseable {
    private static final float HANGOVER = 0.3f;
    private static final int RATE = 16_000;
    private static final int WINDOW = 512;

    private final Vad vad;
    private final PauseCounter pause;
    private final float[] window = new float[WINDOW];
    /**
     * Counts the samples held in window so far. A partly filled window carries over into the next
     * accept() call.
     */
    private int filled;

    // The hangover sets both the VAD silence duration and the pause windows.
    SpeechEndpoint(String model, int endpointMilliseconds) {
        SileroVadModelConfig silero = new SileroVadModelConfig();
        silero.setModel(model);
        silero.setThreshold(0.5f);
        silero.setWindowSize(WINDOW);
        silero.setMinSpeechDuration(0.1f);
        silero.setMinSilenceDuration(HANGOVER);
        silero.setMaxSpeechDuration(30f);
        VadModelConfig config = new VadModelConfig();
        config.setSileroVadModelConfig(silero);
        config.setSampleRate(RATE);
        config.setNumThreads(1);
        vad = new Vad(null, config);
        pause = new PauseCounter(PauseCounter.windowsFor(
                endpointMilliseconds, HANGOVER, WINDOW, RATE));
    }

    /**
     * Returns true if any window completed during this call made the pause counter report true.
     */
    boolean accept(float[] samples, int offset, int length) {
        boolean paused = false;
        for (int index = 0; index < length; index++) {
            window[filled++] = samples[offset + index];
            if (filled < WINDOW) {
                continue;
            }
            filled = 0;
            vad.acceptWaveform(Arrays.copyOf(window, WINDOW));
            if (pause.update(vad.isSpeechDetected())) {
                paused = true;
            }
            // Only the live speech flag is read, so queued speech segments are cleared to keep
            // them from piling up.
            if (!vad.empty()) {
                vad.clear();
            }
        }
        return paused;
    }

    boolean heardSpeech() {
        return pause.heardSpeech();
    }

    @Override
    public void close() {
        vad.release();
    }
}
