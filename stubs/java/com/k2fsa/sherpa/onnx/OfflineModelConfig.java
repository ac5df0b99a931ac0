/* Stand-in for the sherpa-onnx OfflineModelConfig class: a transducer or a Whisper model. */
package com.k2fsa.sherpa.onnx;

public class OfflineModelConfig {
    OfflineTransducerModelConfig transducer = new OfflineTransducerModelConfig();
    OfflineWhisperModelConfig whisper = new OfflineWhisperModelConfig();
    String tokens = "";

    public void setTransducer(OfflineTransducerModelConfig value) { transducer = value; }
    public void setWhisper(OfflineWhisperModelConfig value) { whisper = value; }
    public void setTokens(String value) { tokens = value; }
}
