/* Stand-in for the sherpa-onnx OfflineTtsVitsModelConfig class: a VITS voice's model and tokens. */
package com.k2fsa.sherpa.onnx;

public class OfflineTtsVitsModelConfig {
    String model = "";
    String tokens = "";

    public void setModel(String value) { model = value; }
    public void setTokens(String value) { tokens = value; }
}
