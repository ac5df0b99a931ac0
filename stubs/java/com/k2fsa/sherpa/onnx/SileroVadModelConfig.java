/* Stand-in for the sherpa-onnx SileroVadModelConfig class: the settings the Vad stand-in reads. */
package com.k2fsa.sherpa.onnx;

public class SileroVadModelConfig {
    String model = "";
    float threshold = 0.5f;
    int windowSize = 512;
    float minSpeechDuration = 0.25f;
    float minSilenceDuration = 0.5f;
    float maxSpeechDuration = 20f;

    public void setModel(String value) { model = value; }
    public void setThreshold(float value) { threshold = value; }
    public void setWindowSize(int value) { windowSize = value; }
    public void setMinSpeechDuration(float value) { minSpeechDuration = value; }
    public void setMinSilenceDuration(float value) { minSilenceDuration = value; }
    public void setMaxSpeechDuration(float value) { maxSpeechDuration = value; }
}
