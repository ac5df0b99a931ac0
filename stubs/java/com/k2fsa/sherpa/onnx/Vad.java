/*
 * Stand-in for the sherpa-onnx Vad class (Silero voice activity detection). Instead of a network
 * it scores each window by its energy: the window's level in dBFS is mapped linearly from the
 * model file's "floor-db" (probability 0) to its "ceiling-db" (probability 1) and compared with
 * the configured threshold. Speech starts after voiced windows lasting the minimum speech
 * duration and ends after unvoiced windows lasting the minimum silence duration (or at the
 * maximum speech duration); each ended speech is a completed segment until clear().
 */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.util.List;

public class Vad {
    private final SileroVadModelConfig silero;
    private final float floorDb;
    private final float ceilingDb;
    private final int minSpeech;
    private final int minSilence;
    private final int maxSpeech;
    private final float[] window;
    private int filled;
    private boolean speaking;
    /** Samples of the current voiced run (before speech starts) or of the current speech. */
    private int voicedSamples;
    private int silentSamples;
    private int segments;
    private boolean released;

    public Vad(AssetManager assetManager, VadModelConfig config) {
        silero = config.silero;
        List<String> model = StandIn.lines(silero.model);
        floorDb = Float.parseFloat(StandIn.value(model, "floor-db", silero.model));
        ceilingDb = Float.parseFloat(StandIn.value(model, "ceiling-db", silero.model));
        minSpeech = Math.round(silero.minSpeechDuration * config.sampleRate);
        minSilence = Math.round(silero.minSilenceDuration * config.sampleRate);
        maxSpeech = Math.round(silero.maxSpeechDuration * config.sampleRate);
        window = new float[silero.windowSize];
    }

    public void acceptWaveform(float[] samples) {
        if (released) throw new IllegalStateException("Vad released");
        for (float sample : samples) {
            window[filled++] = sample;
            if (filled == window.length) {
                filled = 0;
                step(probability() > silero.threshold);
            }
        }
    }

    private float probability() {
        double power = 0;
        for (float sample : window) power += sample * sample;
        double db = 10 * Math.log10(power / window.length + 1e-12);
        return (float) Math.max(0, Math.min(1, (db - floorDb) / (ceilingDb - floorDb)));
    }

    private void step(boolean voiced) {
        if (!speaking) {
            voicedSamples = voiced ? voicedSamples + window.length : 0;
            if (voicedSamples >= minSpeech) {
                speaking = true;
                silentSamples = 0;
            }
            return;
        }
        voicedSamples += window.length;
        silentSamples = voiced ? 0 : silentSamples + window.length;
        if (silentSamples >= minSilence || voicedSamples >= maxSpeech) {
            segments++;
            speaking = false;
            voicedSamples = 0;
        }
    }

    public boolean isSpeechDetected() {
        return speaking;
    }

    public boolean empty() {
        return segments == 0;
    }

    public void clear() {
        segments = 0;
    }

    public void reset() {
        segments = 0;
        filled = 0;
        speaking = false;
        voicedSamples = 0;
        silentSamples = 0;
    }

    public void release() {
        released = true;
    }
}
