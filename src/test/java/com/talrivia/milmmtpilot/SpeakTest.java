/*
 * Checks speaking the output text: the speak button plays the text chunk by chunk, replay plays it
 * again, stop ends playback, and muted media volume shows a message. Each test installs models and
 * builds MainActivity, and DeviceAudio.played records the clips that were played.
 */
package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeakTest {
    private TranslatorUi ui;

    @Before
    public void start() throws Exception {
        Device.start();
        Device.installModels();
        ui = Robolectric.buildActivity(MainActivity.class).setup().get().ui;
    }

    /**
     * Puts text in the output field, not the input, and waits up to 120 s for the stop button to
     * hide.
     */
    private void speak(String text) throws Exception {
        ui.output.setText(text);
        ui.speak.performClick();
        assertTrue(Device.waitFor(() -> ui.stop.getVisibility() != View.VISIBLE, 120_000));
    }

    @Test
    public void arabicAndPersianTranslationsPlayEveryChunkInOrder() throws Exception {
        String arabic = "مرحباً، كيف حالك؟ أريد أن أذهب إلى كربلاء غداً صباحاً مع عائلتي. "
                + "كم سعر التذكرة إلى النجف؟ شكراً جزيلاً.";
        speak(arabic);
        assertEquals("پخش شد.", ui.status.getText().toString());
        // One clip is played per chunk from VoiceStyle.chunks, so this multi-sentence Arabic text
        // plays several clips.
        assertEquals(VoiceStyle.chunks(arabic).size(), DeviceAudio.played.size());
        // Swapping makes the Persian sentence the one spoken, and played is cleared so counts
        // restart from zero. This short sentence is one clip, and replay adds exactly one more.
        ui.swap.performClick();
        DeviceAudio.played.clear();
        speak("سلام، حال شما چطور است؟");
        assertEquals(1, DeviceAudio.played.size());
        ui.replay.performClick();
        assertTrue(Device.waitFor(() -> DeviceAudio.played.size() == 2 && ui.stop.getVisibility() != View.VISIBLE, 120_000));
    }

    @Test
    public void stopEndsPlayback() throws Exception {
        ui.output.setText("مرحباً، كيف حالك؟ أريد أن أذهب إلى كربلاء غداً صباحاً مع عائلتي.");
        ui.speak.performClick();
        // Stop is clicked right after speak, before any clip finishes, so nothing counts as
        // played.
        ui.stop.performClick();
        assertTrue(Device.waitFor(() -> ui.stop.getVisibility() != View.VISIBLE, 120_000));
        assertEquals("پخش متوقف شد.", ui.status.getText().toString());
        assertEquals(0, DeviceAudio.played.size());
    }

    @Test
    public void mutedVolumeShowsItsMessage() throws Exception {
        DeviceAudio.mute();
        speak("مرحباً.");
        assertEquals("صدای رسانه بسته است؛ صدا را زیاد کنید و دوباره پخش کنید.", ui.status.getText().toString());
    }
}
