/* Stand-in for the sherpa-onnx OfflineStream class: collects one utterance for a recognizer. */
package com.k2fsa.sherpa.onnx;

import java.util.Arrays;

public class OfflineStream {
    float[] samples = new float[0];
    int sampleRate = 16_000;
    String text = "";

    public void acceptWaveform(float[] samples, int sampleRate) {
        int start = this.samples.length;
        this.samples = Arrays.copyOf(this.samples, start + samples.length);
        System.arraycopy(samples, 0, this.samples, start, samples.length);
        this.sampleRate = sampleRate;
    }

    public void release() {
        samples = new float[0];
    }
}
