package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class VoiceRulesTest {
    /**
     * The path is relative, so the tests must run from a directory that contains stubs.
     */
    private static final String VAD = "stubs/models/models/vad/silero_vad.onnx";

    private static float[] tone(double hertz, int rate, double seconds) {
        return SpeechPlaybackTest.tone(hertz, rate, seconds);
    }

    /** Interleaved left/right at 8 kHz, as pitch expects. */
    private static float[] stereo(double hertz) {
        float[] mono = tone(hertz, 8_000, 1);
        float[] pairs = new float[mono.length * 2];
        // Each mono sample fills both its left and right slots, so 8,000 samples become 16,000
        // values.
        for (int i = 0; i < mono.length; i++) pairs[2 * i] = pairs[2 * i + 1] = mono[i];
        return pairs;
    }

    @Test
    public void chunksPreferSentenceThenClauseThenSpace() {
        assertEquals(Arrays.asList("kurz."), VoiceStyle.chunks("  kurz.  "));
        String sentence = "x".repeat(40) + ".";
        // The 41-character sentence ends the first chunk, although later words could have filled
        // it further.
        assertEquals(sentence, VoiceStyle.chunks(sentence + " " + "y ".repeat(50)).get(0));
        // "Dr." is no sentence end, so the comma after it is the cut.
        String clause = "x".repeat(40) + " Dr. " + "y".repeat(10) + ",";
        assertEquals(clause, VoiceStyle.chunks(clause + " " + "z ".repeat(50)).get(0));
        List<String> spaced = VoiceStyle.chunks("w ".repeat(60));
        // 120 characters of "w " cut at a space give 50 w's and 49 spaces, which is 99 characters
        // with no trailing space.
        assertEquals(99, spaced.get(0).length());
        // 120 characters without a space are not split, so the word stays whole and "tail" follows
        // it.
        assertEquals(Arrays.asList("v".repeat(120), "tail"),
                VoiceStyle.chunks("v".repeat(120) + " tail"));
    }

    @Test
    public void pitchDecidesAutomaticFemaleVoice() {
        double high = VoiceStyle.pitch(stereo(220));
        double low = VoiceStyle.pitch(stereo(120));
        assertEquals(220, high, 10);
        assertEquals(120, low, 6);
        // A silent input gives a pitch of exactly 0.
        assertEquals(0, VoiceStyle.pitch(new float[16_000]), 0);
        assertTrue(VoiceStyle.female("auto", high));
        assertFalse(VoiceStyle.female("auto", low));
        // "female" and "male" override the measured pitch, even a pitch of 0.
        assertTrue(VoiceStyle.female("female", 0));
        assertFalse(VoiceStyle.female("male", high));
    }

    @Test
    public void pauseCounterEndsUtteranceOnlyAfterSpeech() {
        // These expectations match (ms / 1000 − seconds) × 16,000 / 512, rounded up with a minimum
        // of 1. Here (0.8 − 0.1) × 16,000 / 512 = 21.875, which gives 22; the third case is
        // negative and gives 1.
        assertEquals(22, PauseCounter.windowsFor(800, 0.1f, 512, 16_000));
        // 9.000000000000002 windows: an exact boundary does not round up.
        assertEquals(9, PauseCounter.windowsFor(538, 0.25f, 512, 16_000));
        assertEquals(1, PauseCounter.windowsFor(100, 0.3f, 512, 16_000));
        PauseCounter pause = new PauseCounter(2);
        // || short-circuits, so every update runs only because each earlier one returned false.
        // Silence before any speech never ends the utterance.
        assertFalse(pause.update(false) || pause.update(false) || pause.update(false));
        assertFalse(pause.heardSpeech());
        // A voiced window after a silent one resets the count, so the next two silent windows are
        // needed to reach 2.
        assertFalse(pause.update(true) || pause.update(false) || pause.update(true));
        assertFalse(pause.update(false));
        assertTrue(pause.update(false));
    }

    @Test
    public void endpointWaitsForPauseAfterSpeech() {
        try (SpeechEndpoint endpoint = new SpeechEndpoint(VAD, 800)) {
            float[] silence = new float[8_000];
            // Each silence is half a second at 16 kHz, and silence before speech neither ends the
            // utterance nor counts as speech.
            assertFalse(endpoint.accept(silence, 0, silence.length));
            assertFalse(endpoint.accept(silence, 0, silence.length));
            assertFalse(endpoint.heardSpeech());
            float[] speech = tone(200, 16_000, 0.5);
            assertFalse(endpoint.accept(speech, 0, speech.length));
            assertTrue(endpoint.heardSpeech());
            assertFalse(endpoint.accept(silence, 0, silence.length));
            // This second half second brings the pause after speech to 1,000 ms, which passes 800,
            // so the endpoint ends here.
            assertTrue(endpoint.accept(silence, 0, silence.length));
        }
    }

    @Test
    public void voiceGateFindsSpeechOnly() throws Exception {
        AtomicBoolean cancelled = new AtomicBoolean();
        try (GreekVoiceGate gate = new GreekVoiceGate(VAD)) {
            assertFalse(gate.containsSpeech(new float[16_000], cancelled));
            float[] speech = new float[16_000];
            // A 0.3 s tone (4,800 samples) starts half a second into one second of silence.
            System.arraycopy(tone(200, 16_000, 0.3), 0, speech, 8_000, 4_800);
            assertTrue(gate.containsSpeech(speech, cancelled));
            cancelled.set(true);
            // The same audio that held speech must raise InterruptedException once the cancelled
            // flag is set.
            assertThrows(InterruptedException.class, () -> gate.containsSpeech(speech, cancelled));
        }
    }
}
