/* Stand-in for the sherpa-onnx OfflineTtsConfig class: holds the voice model settings. */
package com.k2fsa.sherpa.onnx;

public class OfflineTtsConfig {
    OfflineTtsModelConfig model = new OfflineTtsModelConfig();

    public void setModel(OfflineTtsModelConfig value) { model = value; }
}
