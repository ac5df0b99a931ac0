/* Stand-in for the sherpa-onnx OfflineWhisperModelConfig class: a Whisper encoder and decoder. */
package com.k2fsa.sherpa.onnx;

public class OfflineWhisperModelConfig {
    String encoder = "";
    String decoder = "";

    public void setEncoder(String value) { encoder = value; }
    public void setDecoder(String value) { decoder = value; }
}
