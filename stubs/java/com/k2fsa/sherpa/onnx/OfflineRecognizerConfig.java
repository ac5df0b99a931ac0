/* Stand-in for the sherpa-onnx OfflineRecognizerConfig class: holds the model settings. */
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizerConfig {
    OfflineModelConfig modelConfig = new OfflineModelConfig();

    public void setModelConfig(OfflineModelConfig value) { modelConfig = value; }
}
