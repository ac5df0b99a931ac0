/*
 * Wraps a Silero voice activity detector configured for 16 kHz input, one thread and 512-sample
 * windows. containsSpeech feeds samples window by window and returns true as soon as speech is
 * detected or a segment is queued. The detector is cleared before and after each call, so calls do
 * not affect each other, and close releases the detector.
 */
package com.talrivia.milmmtpilot;

import com.k2fsa.sherpa.onnx.SileroVadModelConfig;
import com.k2fsa.sherpa.onnx.Vad;
import com.k2fsa.sherpa.onnx.VadModelConfig;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/** Detects whether recorded samples contain speech using Silero VAD. */
final class GreekVoiceGate implements AutoCloseable {
    private final Vad vad;

    GreekVoiceGate(String modelPath) {
        this(modelPath, 0.5f);
    }

    GreekVoiceGate(String modelPath, float threshold) {
        SileroVadModelConfig model = new SileroVadModelConfig();
        model.setModel(modelPath);
        model.setThreshold(threshold);
        model.setWindowSize(512);
        model.setMinSpeechDuration(0.1f);
        model.setMinSilenceDuration(0.3f);
        model.setMaxSpeechDuration(15.0f);
        VadModelConfig config = new VadModelConfig();
        config.setSileroVadModelConfig(model);
        config.setSampleRate(16_000);
        config.setNumThreads(1);
        vad = new Vad(null, config);
    }

    boolean containsSpeech(float[] samples, AtomicBoolean cancelled) throws InterruptedException {
        vad.clear();
        vad.reset();
        try {
            // copyOfRange pads past the end with zeros. For example, 1000 samples give windows at
            // 0 and 512, the second padded with 24 zeros.
            for (int offset = 0; offset < samples.length; offset += 512) {
                if (cancelled.get()) throw new InterruptedException("Stopped");
                vad.acceptWaveform(Arrays.copyOfRange(
                        samples, offset, offset + 512));
                if (vad.isSpeechDetected() || !vad.empty()) return true;
            }
            return false;
        } finally {
            vad.clear();
            vad.reset();
        }
    }

    @Override
    public void close() {
        vad.release();
    }
}
