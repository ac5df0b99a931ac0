/* Stand-in for the sherpa-onnx VadModelConfig class: the Silero settings and the sample rate. */
package com.k2fsa.sherpa.onnx;

public class VadModelConfig {
    SileroVadModelConfig silero = new SileroVadModelConfig();
    int sampleRate = 16_000;

    public void setSileroVadModelConfig(SileroVadModelConfig value) { silero = value; }
    public void setSampleRate(int value) { sampleRate = value; }
    /** The stand-in runs on the calling thread, so the thread count changes nothing. */
    public void setNumThreads(int value) {}
}
