package com.talrivia.milmmtpilot;

/** Classifies enough repeated quiet microphone windows as the end of an utterance. */
final class PauseCounter {
    /**
     * Number of consecutive unvoiced windows after speech that ends an utterance; the constructor
     * keeps it at least 1.
     */
    private final int quietWindows;
    private boolean heard;
    private int quiet;

    PauseCounter(int quietWindows) {
        if (quietWindows < 1) throw new IllegalArgumentException("quietWindows must be positive");
        this.quietWindows = quietWindows;
    }

    /**
     * Computes the fixed analyzer windows required for a post-offset pause. A pause
     * exactly matching one window boundary remains inclusive.
     */
    static int windowsFor(
            int pauseMilliseconds,
            float offsetSeconds,
            int windowSamples,
            int sampleRate) {
        // Example: 800 ms pause, 0.1 s offset, 512-sample windows at 16 kHz gives 0.7 * 16000 /
        // 512 = 21.875, so 22 windows. The 1e-9 keeps an exact boundary from rounding up one
        // window extra.
        return Math.max(1, (int) Math.ceil(
                (pauseMilliseconds / 1000.0 - offsetSeconds)
                        * sampleRate / windowSamples - 1.0e-9));
    }

    /** Advances by one complete voiced/unvoiced analysis window. */
    boolean update(boolean voiced) {
        if (voiced) {
            heard = true;
            quiet = 0;
            return false;
        }
        // Silence before any voiced window is not counted, so leading quiet never ends an
        // utterance.
        if (!heard) return false;
        quiet++;
        return quiet >= quietWindows;
    }

    boolean heardSpeech() {
        return heard;
    }
}
