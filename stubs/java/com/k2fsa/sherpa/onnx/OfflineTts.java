/*
 * Stand-in for the sherpa-onnx OfflineTts class (VITS text to speech). The voice's model file
 * names an espeak-ng voice ("voice fa+f3"); generate() hands the text to Debian's espeak-ng with
 * that voice and returns its samples at espeak-ng's own rate. The token table must be readable.
 */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

public class OfflineTts {
    /** espeak-ng's default speaking rate in words per minute, used for speed 1. */
    private static final int WORDS_PER_MINUTE = 175;

    private final String voice;
    private boolean released;

    public OfflineTts(AssetManager assetManager, OfflineTtsConfig config) {
        OfflineTtsVitsModelConfig vits = config.model.vits;
        voice = StandIn.value(StandIn.lines(vits.model), "voice", vits.model);
        StandIn.checkTokens(vits.tokens);
    }

    /** The speaker id is ignored: every stand-in voice has one speaker. */
    public GeneratedAudio generate(String text, int sid, float speed) {
        if (released) throw new IllegalStateException("OfflineTts released");
        int[] rate = new int[1];
        float[] samples = StandIn.speak(voice, Math.round(WORDS_PER_MINUTE * speed), text, rate);
        return new GeneratedAudio(samples, rate[0]);
    }

    public void release() {
        released = true;
    }
}
