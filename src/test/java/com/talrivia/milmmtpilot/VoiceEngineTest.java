/*
 * Exercises VoiceEngine under Robolectric, using the models that Device.installModels puts under
 * the app's external files directory. It checks recognition of espeak-ng recordings through the
 * Whisper and Vosk paths and rejection of silence. It also checks synthesis failures for a
 * corrupted voice, a deleted voice and a cancelled run, and the test WAV reader's conversion to 16
 * kHz mono. setUp runs before each test, and every engine shares the cancelled flag, which a test
 * sets to stop work.
 */
package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceEngineTest {
    private Context context;
    private File root;
    /**
     * JUnit 4 builds a new test instance for each method, so this flag starts false in every test;
     * only the synthesis test sets it.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    /** A recording of text spoken by espeak-ng (22,050 Hz mono). */
    static File espeak(String voice, String text, File wav) throws Exception {
        // The text is written to stdin, and the stream is closed before waitFor, because espeak-ng
        // with --stdin reads until end of input.
        Process process = new ProcessBuilder("espeak-ng", "-v", voice, "-w", wav.getPath(),
                "--stdin").start();
        try (OutputStream input = process.getOutputStream()) {
            input.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // A non-zero exit fails the test at once instead of leaving a missing or partial WAV for
        // the engine.
        assertEquals(0, process.waitFor());
        return wav;
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Device.installModels();
        // Model paths in the tests, such as models/tts/el/model.onnx, are resolved against this
        // directory.
        root = context.getExternalFilesDir(null);
    }

    @Test
    public void recognizesSpokenPhrasesAndRejectsSilence() throws Exception {
        VoiceEngine engine = new VoiceEngine(context, cancelled);
        float[] arabic = VoiceEngine.readTestWav(
                espeak("ar", LanguagePair.SMOKE_TEXT, new File(root, "ar.wav")));
        // The Whisper path must return the exact smoke text, not merely something non-empty.
        assertEquals(LanguagePair.SMOKE_TEXT, engine.transcribeWhisper(arabic, "Arabic"));
        String persian = IraqiPhrases.ROWS[7][0];
        float[] spoken = VoiceEngine.readTestWav(espeak("fa", persian, new File(root, "fa.wav")));
        // The Vosk path takes a model id rather than a language name; the same id is accepted by
        // hasPersianEngine below.
        assertEquals(persian, engine.transcribeVosk(spoken, "vosk-fa-042"));
        // One second of zeros at 16 kHz must raise an IOException with this message instead of
        // returning empty text.
        IOException silence = assertThrows(IOException.class,
                () -> engine.transcribeWhisper(new float[16_000], "Arabic"));
        assertEquals("No speech recognized", silence.getMessage());
        assertTrue(engine.hasPersianEngine("vosk-fa-042"));
        assertFalse(engine.hasPersianEngine("vosk-legacy"));
    }

    @Test
    public void damagedOrMissingModelsAndStopEndSynthesis() throws Exception {
        VoiceEngine engine = new VoiceEngine(context, cancelled);
        File voice = new File(root, "models/tts/ar-male/model.onnx");
        byte[] bytes = Files.readAllBytes(voice.toPath());
        // Toggling bit 0 of the middle byte keeps the file's length and changes only its content,
        // so synthesis must detect altered content, not just a missing file.
        bytes[bytes.length / 2] ^= 1;
        Files.write(voice.toPath(), bytes);
        ModelIntegrityException damaged = assertThrows(ModelIntegrityException.class,
                () -> engine.synthesize(LanguagePair.SMOKE_SHORT, "Arabic"));
        assertEquals(voice.getAbsolutePath(), damaged.file.getAbsolutePath());

        // The delete is asserted so that the failure that follows can only come from the file
        // being absent.
        assertTrue(new File(root, "models/tts/el/model.onnx").delete());
        IOException missing = assertThrows(IOException.class,
                () -> engine.synthesize("Καλημέρα", "Greek"));
        assertEquals("Speech model missing: models/tts/el/model.onnx", missing.getMessage());

        // The flag is set before the call, so this synthesis must end with
        // InterruptedException("Stopped").
        cancelled.set(true);
        assertEquals("Stopped", assertThrows(InterruptedException.class,
                () -> engine.synthesize("سلام", "Persian", true)).getMessage());
    }

    @Test
    public void testWavIsMixedToMonoAt16kHz() throws Exception {
        // Stereo at 32 kHz: frame i holds left 1000 * i and right 1000 * i + 2000.
        ByteBuffer wav = ByteBuffer.allocate(44 + 8 * 4).order(ByteOrder.LITTLE_ENDIAN);
        // This is a 44-byte header: format 1, 2 channels, 32,000 Hz, byte rate 128,000 (32,000 ×
        // 4), block align 4, 16 bits and 32 data bytes, with a RIFF size of 36 + 32.
        wav.putInt(0x46464952).putInt(36 + 32).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(32_000).putInt(128_000)
                .putShort((short) 4).putShort((short) 16).putInt(0x61746164).putInt(32);
        // Eight stereo frames of 4 bytes fill the 32 data bytes. Frame i averages to (2000 * i +
        // 2000) / 2 = 1000 * i + 1000.
        for (int i = 0; i < 8; i++) wav.putShort((short) (1000 * i)).putShort((short) (1000 * i + 2000));
        File file = new File(root, "stereo.wav");
        Files.write(file.toPath(), wav.array());
        // Every second mono frame survives the halved rate: (2000 * j + 1000) / 32768.
        float[] expected = new float[4];
        // For example, j = 3 keeps frame 6, giving (6000 + 1000) / 32768 ≈ 0.2136.
        for (int j = 0; j < 4; j++) expected[j] = (2000 * j + 1000) / 32768f;
        assertArrayEquals(expected, VoiceEngine.readTestWav(file), 1e-6f);

        // Bytes with no WAV header must be rejected with an IOException.
        Files.write(file.toPath(), "not a recording".getBytes(StandardCharsets.UTF_8));
        assertThrows(IOException.class, () -> VoiceEngine.readTestWav(file));
    }
}
