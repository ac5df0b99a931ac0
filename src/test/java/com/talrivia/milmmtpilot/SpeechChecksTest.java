/*
 * Runs the speech checks end to end. Recordings of the ten phrase rows and an Arabic smoke text
 * are generated with espeak, a second Persian recognition model is installed, and SpeechChecks.run
 * writes its records to runs/speech-performance.json. The test counts records by kind and checks
 * the warm-voice reload. It then reruns with the first recording silenced to show the failure is
 * recorded in place while the run keeps its full length.
 */
package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeechChecksTest {
    /**
     * Reads a JSON array report from the runs directory under the app files dir.
     */
    private static JSONArray report(Context context, String name) throws Exception {
        return new JSONArray(new String(Files.readAllBytes(
                new File(context.getFilesDir(), "runs/" + name).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void checksRecordRecognitionAndSynthesisOfBothPersianModels() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Device.installModels();
        File root = context.getExternalFilesDir(null);
        // mkdirs must succeed, so the runs directory did not exist beforehand.
        assertTrue(new File(context.getFilesDir(), "runs").mkdirs());
        // Files are named asr-test-FA-E01 to E10, so the two-digit number is the ROWS index plus
        // one.
        for (int index = 1; index <= 10; index++) {
            VoiceEngineTest.espeak("fa", IraqiPhrases.ROWS[index - 1][0], new File(root,
                    String.format(Locale.US, "asr-test-FA-E%02d.wav", index)));
        }
        VoiceEngineTest.espeak("ar", LanguagePair.SMOKE_TEXT, new File(root, "voice-test-ar.wav"));
        // A hand-installed legacy model (no pin in the manifest) makes both models run.
        File legacy = new File(root, "models/asr/vosk-fa");
        assertTrue(legacy.mkdirs());
        for (File file : new File(root, "models/asr/vosk-fa-042").listFiles()) {
            Files.copy(file.toPath(), new File(legacy, file.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        VoiceEngine engine = new VoiceEngine(context, new AtomicBoolean());

        SpeechChecks.run(context, engine);
        JSONArray records = report(context, "speech-performance.json");
        int asr = 0, tts = 0;
        // Kinds: arabic-asr must hold the smoke text; asr and asr-repeat carry an id whose part
        // after the first four characters is the 1-based row number. tts must give more than half
        // a second of audio, and any other kind must hold the second row's text.
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            switch (record.getString("kind")) {
                case "arabic-asr" -> assertEquals(LanguagePair.SMOKE_TEXT, record.getString("text"));
                case "asr", "asr-repeat" -> {
                    int id = Integer.parseInt(record.getString("id").substring(4));
                    assertEquals(IraqiPhrases.ROWS[id - 1][0], record.getString("text"));
                    asr++;
                }
                case "tts" -> {
                    assertTrue(record.getDouble("audio_seconds") > 0.5);
                    tts++;
                }
                default -> assertEquals(IraqiPhrases.ROWS[1][0], record.getString("text"));
            }
        }
        // 22 recognition records and 6 synthesis records are the totals expected with both Persian
        // models installed.
        assertEquals(22, asr);
        assertEquals(6, tts);

        SpeechChecks.checkWarmVoices(context, engine);
        JSONArray warm = report(context, "speech-cache-final.json");
        // Five entries are expected, and the fifth must report that the voice was released and
        // reloaded.
        assertEquals(5, warm.length());
        assertTrue(warm.getJSONObject(4).getBoolean("released_and_reloaded"));

        // A first recording without speech is a negative result, and the run goes on.
        int complete = records.length();
        File first = new File(root, "asr-test-FA-E01.wav");
        byte[] silent = Files.readAllBytes(first.toPath());
        // Bytes from offset 44 on are zeroed, keeping the 44-byte WAV header, so the file still
        // parses but holds silence.
        Arrays.fill(silent, 44, silent.length, (byte) 0);
        Files.write(first.toPath(), silent);
        SpeechChecks.run(context, engine);
        records = report(context, "speech-performance.json");
        // Record 3 is the silenced first recording, carrying the error, and record 4 is its
        // repeat; the total stays equal to the complete run.
        assertEquals("No speech recognized", records.getJSONObject(3).getString("error"));
        assertEquals("asr-repeat", records.getJSONObject(4).getString("kind"));
        assertEquals(complete, records.length());
    }
}
