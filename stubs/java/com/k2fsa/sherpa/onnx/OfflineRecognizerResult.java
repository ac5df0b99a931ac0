/* Stand-in for the sherpa-onnx OfflineRecognizerResult class: the recognized text. */
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizerResult {
    private final String text;

    OfflineRecognizerResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
