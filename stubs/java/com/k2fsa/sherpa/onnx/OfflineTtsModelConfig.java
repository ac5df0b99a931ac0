/* Stand-in for the sherpa-onnx OfflineTtsModelConfig class: holds the VITS voice settings. */
package com.k2fsa.sherpa.onnx;

public class OfflineTtsModelConfig {
    OfflineTtsVitsModelConfig vits = new OfflineTtsVitsModelConfig();

    public void setVits(OfflineTtsVitsModelConfig value) { vits = value; }
}
