/* Stand-in for the sherpa-onnx OfflineTransducerModelConfig class: encoder, decoder and joiner. */
package com.k2fsa.sherpa.onnx;

public class OfflineTransducerModelConfig {
    String encoder = "";
    String decoder = "";
    String joiner = "";

    public void setEncoder(String value) { encoder = value; }
    public void setDecoder(String value) { decoder = value; }
    public void setJoiner(String value) { joiner = value; }
}
