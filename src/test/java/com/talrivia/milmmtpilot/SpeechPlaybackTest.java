/*
 * Tests the two playback pieces. SpeechPlayer.playUnlinked plays float samples, reports the start
 * through a callback, fails on muted volume and stops on the shared cancelled flag.
 * SpeechLookahead.play walks a list of texts, synthesizing the next while the current one plays,
 * and passes on cancellation and errors. DeviceAudio is installed before each test and records the
 * lengths of played clips.
 */
package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SpeechPlaybackTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A stop flag shared by the player, the lookahead and the callbacks. A callback sets it to
     * stop a run, and the test resets it before later calls.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    @Before
    public void setUp() {
        DeviceAudio.install();
    }

    /**
     * The sample count is rate times seconds, truncated; 16000 Hz for 0.5 s gives 8000 samples.
     * Amplitude 0.5 keeps values within [-0.5, 0.5].
     */
    static float[] tone(double hertz, int rate, double seconds) {
        float[] samples = new float[(int) (rate * seconds)];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (float) (0.5 * Math.sin(2 * Math.PI * hertz * i / rate));
        }
        return samples;
    }

    @Test
    public void playsUnlinkedClipToItsEnd() throws Exception {
        AtomicInteger started = new AtomicInteger();
        // Playing inside DeviceAudio.run leaves one played clip of 8000 samples and one start
        // callback. firstStart is set, and the cache dir is empty after close, so no temporary
        // file remains.
        try (SpeechPlayer player = new SpeechPlayer(context, cancelled)) {
            DeviceAudio.run(() -> {
                player.playUnlinked(tone(440, 16_000, 0.5), 16_000, started::incrementAndGet);
                return null;
            });
            assertTrue(player.firstStart > 0);
        }
        assertEquals(Arrays.asList(8_000), DeviceAudio.played);
        assertEquals(1, started.get());
        assertEquals(0, context.getCacheDir().list().length);
    }

    @Test
    public void mutedVolumeOrCancellationStopsPlayback() throws Exception {
        try (SpeechPlayer player = new SpeechPlayer(context, cancelled)) {
            // Muted volume throws an IOException starting "Media volume muted". After
            // reinstalling, a 2-second tone is cancelled from its start callback, which surfaces
            // as InterruptedException "Stopped". Neither attempt records a played clip.
            DeviceAudio.mute();
            IOException muted = assertThrows(IOException.class,
                    () -> player.playUnlinked(tone(440, 16_000, 0.5), 16_000, () -> {}));
            assertTrue(muted.getMessage().startsWith("Media volume muted"));
            DeviceAudio.install();
            InterruptedException stopped = assertThrows(InterruptedException.class,
                    () -> DeviceAudio.run(() -> {
                        player.playUnlinked(tone(440, 16_000, 2), 16_000,
                                () -> cancelled.set(true));
                        return null;
                    }));
            assertEquals("Stopped", stopped.getMessage());
        }
        assertEquals(0, DeviceAudio.played.size());
    }

    @Test
    public void lookaheadSynthesizesNextTextWhileCurrentPlays() throws Exception {
        List<String> played = new CopyOnWriteArrayList<>();
        CountDownLatch nextStarted = new CountDownLatch(1);
        // The synthesizer counts down when it starts on "b", and the player blocks on "A" until
        // then. The test therefore passes only if "b" is synthesized while "A" is playing, and
        // order stays A, B, C.
        SpeechLookahead.play(Arrays.asList("a", "b", "c"), cancelled, true,
                (text, discard) -> {
                    if (text.equals("b")) nextStarted.countDown();
                    return text.toUpperCase();
                },
                value -> {
                    if (value.equals("A")) {
                        assertTrue(nextStarted.await(5, TimeUnit.SECONDS));
                    }
                    played.add(value);
                });
        assertEquals(Arrays.asList("A", "B", "C"), played);
    }

    @Test
    public void lookaheadStopsOnCancellationAndPassesErrorsOn() throws Exception {
        List<String> played = new CopyOnWriteArrayList<>();
        // Cancelling during the first play stops the run before "b" is played.
        InterruptedException stopped = assertThrows(InterruptedException.class,
                () -> SpeechLookahead.play(Arrays.asList("a", "b"), cancelled, true,
                        (text, discard) -> text, value -> {
                            played.add(value);
                            cancelled.set(true);
                        }));
        assertEquals("Stopped", stopped.getMessage());
        assertEquals(Arrays.asList("a"), played);
        cancelled.set(false);

        // A synthesis error on the second text and a playback error must each come back as the
        // same instance (assertSame), not wrapped.
        IOException synthesis = new IOException("synthesis");
        assertSame(synthesis, assertThrows(IOException.class,
                () -> SpeechLookahead.play(Arrays.asList("a", "b"), cancelled, true,
                        (text, discard) -> {
                            if (text.equals("b")) throw synthesis;
                            return text;
                        }, value -> {})));
        IOException playback = new IOException("playback");
        assertSame(playback, assertThrows(IOException.class,
                () -> SpeechLookahead.play(Arrays.asList("a", "b"), cancelled, true,
                        (text, discard) -> text, value -> {
                            throw playback;
                        })));
    }
}
