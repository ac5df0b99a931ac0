/*
 * Drives MainActivity end to end under Robolectric. recording() makes a 16 kHz WAV of espeak-ng
 * speech or near silence. say() hands that file to DeviceAudio's microphone, taps record, grants
 * permissions, lets the audio play, taps record again and waits for processing to finish. Each
 * test then reads the input, output or status view.
 */
package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceInputTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Device.start();
        Device.installModels();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A 16 kHz recording of the text spoken by espeak-ng, or of silence when text is null. */
    private static File recording(String voice, String text) throws Exception {
        File wav = File.createTempFile("say-", ".wav");
        // Without text, the recording is one second of samples at 16,000 Hz.
        float[] samples = new float[16_000];
        if (text != null) {
            File raw = File.createTempFile("espeak-", ".wav");
            // Here the phrase is a command-line argument, not stdin. inheritIO sends espeak-ng's
            // messages to the test output.
            assertEquals(0, new ProcessBuilder("espeak-ng", "-v", voice, "-w", raw.getPath(), text)
                    .inheritIO().start().waitFor());
            samples = VoiceEngine.readTestWav(raw);
        } else {
            // A lone sample of 0.001 (about -60 dBFS) keeps the file from being all zeros while it
            // stays effectively silent.
            samples[0] = 0.001f;
        }
        try (OutputStream output = new FileOutputStream(wav)) {
            // The samples are labelled 16,000 Hz, which relies on readTestWav giving 16 kHz
            // output.
            SpeechWav.write(output, samples, 16_000);
        }
        return wav;
    }

    /** Taps record, lets the microphone hear the recording, then taps record again. */
    private void say(File wav) throws Exception {
        DeviceAudio.microphone(wav);
        activity.ui.record.performClick();
        Device.answerPermissions(activity);
        // The condition is always false, so this just waits out the timeout. Dividing the file
        // length by 32 takes 32 bytes per millisecond (16 kHz, 16-bit, mono); for example, 32,000
        // bytes give 1,000 ms, plus a 600 ms margin.
        Device.waitFor(() -> false, wav.length() / 32 + 600);
        activity.ui.record.performClick();
        // The stop button being hidden marks the end of processing; the wait allows up to 120 s.
        assertTrue(Device.waitFor(() -> activity.ui.stop.getVisibility() != View.VISIBLE, 120_000));
    }

    @Test
    public void persianRecordingIsTranscribedAndTranslated() throws Exception {
        String[] row = IraqiPhrases.ROWS[1];
        say(recording("fa", row[0]));
        // In the default direction, column 0 is heard and column 1 is shown as the translation.
        assertEquals(row[0], activity.ui.input.getText().toString());
        assertEquals(row[1], activity.ui.output.getText().toString());
    }

    @Test
    public void arabicRecordingIsTranscribedAndTranslated() throws Exception {
        // Swapping the direction makes Arabic (column 2) the input and column 0 the expected
        // output.
        activity.ui.swap.performClick();
        String[] row = IraqiPhrases.ROWS[1];
        say(recording("ar", row[2]));
        assertEquals(row[2], activity.ui.input.getText().toString());
        assertEquals(row[0], activity.ui.output.getText().toString());
    }

    @Test
    public void silenceGivesTheNoiseStatus() throws Exception {
        say(recording(null, null));
        // Silence must produce the capture_noise_status text in the status view, not a transcript.
        assertEquals(activity.getString(R.string.capture_noise_status), activity.ui.status.getText().toString());
    }
}
