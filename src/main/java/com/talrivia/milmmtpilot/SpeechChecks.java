/*
 * Runs on-device speech benchmarks and stores each measurement as a JSON record. The report file
 * is rewritten after every record, so a later failure still leaves the earlier results. run()
 * optionally checks Arabic Whisper recognition, then times Persian Vosk recognition on ten
 * recordings per model, then Arabic and Persian synthesis, and finally a reload after a release.
 * checkWarmVoices() separately measures synthesis while alternating languages. closeCachedModels()
 * is called between phases so each phase starts cold, and again at the end to free the models.
 */
package com.talrivia.milmmtpilot;

import android.content.Context;
import android.os.Debug;
import android.os.SystemClock;

import com.k2fsa.sherpa.onnx.GeneratedAudio;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class SpeechChecks {
    static void run(Context context, VoiceEngine engine) throws Exception {
        JSONArray records = new JSONArray();
        File report = new File(context.getFilesDir(), "runs/speech-performance.json");
        File arabic = new File(context.getExternalFilesDir(null), "voice-test-ar.wav");
        // Arabic recognition is checked only when a test recording is present.
        if (arabic.isFile()) {
            checkArabicRecognition(engine, arabic, records, report);
        }
        // Both Persian models are measured only when the engine reports "vosk-legacy". Otherwise
        // only "vosk-fa-042" runs.
        String[] models = !engine.hasPersianEngine("vosk-legacy")
                ? new String[]{"vosk-fa-042"}
                : new String[]{"vosk-fa", "vosk-fa-042"};
        for (String model : models) {
            // Releasing cached models before each model makes its first sample a cold load, which
            // the "warm" flag records as false.
            engine.closeCachedModels();
            for (int index = 1; index <= 10; index++) {
                // Produces the ids FA-E01 through FA-E10, which are read from files such as
                // "asr-test-FA-E01.wav" in the external files directory.
                String id = String.format(Locale.US, "FA-E%02d", index);
                float[] samples = VoiceEngine.readTestWav(new File(
                        context.getExternalFilesDir(null), "asr-test-" + id + ".wav"));
                long start = SystemClock.elapsedRealtimeNanos();
                String text;
                // A sample without recognized speech is recorded as a negative
                // result instead of failing the whole run.
                String error;
                try {
                    text = engine.transcribeVosk(samples, model);
                    error = "";
                } catch (IOException e) {
                    // Any other IOException aborts the whole run.
                    if (!"No speech recognized".equals(e.getMessage())) {
                        throw e;
                    }
                    text = "";
                    error = e.getMessage();
                }
                records.put(new JSONObject().put("kind", "asr")
                        .put("model", model).put("id", id).put("text", text)
                        .put("error", error).put("warm", index != 1)
                        .put("seconds", (SystemClock.elapsedRealtimeNanos() - start) / 1e9)
                        .put("pss_kb", pss()));
                save(report, records);
                // The first sample is transcribed a second time to time a warm run on the same
                // audio and to record whether the text repeats.
                if (index == 1) {
                    long repeat = SystemClock.elapsedRealtimeNanos();
                    String second;
                    try {
                        second = engine.transcribeVosk(samples, model);
                    } catch (IOException e) {
                        if (!"No speech recognized".equals(e.getMessage())) throw e;
                        second = "";
                    }
                    records.put(new JSONObject().put("kind", "asr-repeat")
                            .put("model", model).put("id", id).put("text", second)
                            .put("same_text", text.equals(second))
                            .put("seconds", (SystemClock.elapsedRealtimeNanos() - repeat) / 1e9)
                            .put("pss_kb", pss()));
                    save(report, records);
                }
            }
        }
        // Arabic is synthesized again after Persian, so the last pair of records measures Arabic
        // right after a Persian synthesis.
        String[] languages = {"Arabic", "Persian", "Arabic"};
        for (String language : languages) {
            String text = language.equals("Arabic")
                    ? "مرحباً. كيف حالك؟"
                    : "سلام، حال شما چطور است؟";
            // Each text is synthesized twice, and the second call is flagged warm.
            for (int repeat = 0; repeat < 2; repeat++) {
                long start = SystemClock.elapsedRealtimeNanos();
                GeneratedAudio audio = engine.synthesize(text, language);
                // audio_seconds is the sample count over the sample rate, so 48,000 samples at
                // 24,000 Hz give 2.0 seconds.
                records.put(new JSONObject().put("kind", "tts").put("language", language)
                        .put("warm", repeat == 1)
                        .put("seconds", (SystemClock.elapsedRealtimeNanos() - start) / 1e9)
                        .put("audio_seconds", (double) audio.getSamples().length / audio.getSampleRate())
                        .put("pss_kb", pss()));
                save(report, records);
            }
        }
        // Releases all models, then transcribes FA-E02 with "vosk-fa-042" to record recognition
        // after a reload.
        engine.closeCachedModels();
        float[] reloadAudio = VoiceEngine.readTestWav(new File(
                context.getExternalFilesDir(null), "asr-test-FA-E02.wav"));
        records.put(new JSONObject().put("kind", "reload")
                .put("text", engine.transcribeVosk(reloadAudio, "vosk-fa-042")));
        save(report, records);
        engine.closeCachedModels();
    }

    /**
     * Transcribes one Arabic recording three times: cold after a release, warm with the models
     * kept, and cold again after another release. same_text compares each result with the first,
     * cold one.
     */
    private static void checkArabicRecognition(
            VoiceEngine engine, File arabic, JSONArray records, File report) throws Exception {
        float[] audio = VoiceEngine.readTestWav(arabic);
        String firstText = null;
        for (String stage : new String[]{"cold", "warm", "after-release"}) {
            try {
                if (!stage.equals("warm")) {
                    engine.closeCachedModels();
                }
                long start = SystemClock.elapsedRealtimeNanos();
                String text = engine.transcribeWhisper(audio, "Arabic");
                double elapsed = (SystemClock.elapsedRealtimeNanos() - start) / 1e9;
                if (firstText == null) {
                    firstText = text;
                }
                // audio_seconds assumes 16 kHz audio, so 32,000 samples count as 2.0 seconds.
                records.put(new JSONObject().put("kind", "arabic-asr")
                        .put("model", "whisper-base").put("stage", stage).put("text", text)
                        .put("same_text", firstText.equals(text)).put("seconds", elapsed)
                        .put("audio_seconds", audio.length / 16000.0)
                        .put("pss_kb", pss()));
                save(report, records);
            } catch (Throwable e) {
                engine.closeCachedModels();
                throw e;
            }
        }
        engine.closeCachedModels();
    }

    /**
     * Returns the process's total proportional set size in kilobytes, which is stored as pss_kb in
     * the timed records.
     */
    private static int pss() {
        Debug.MemoryInfo info = new Debug.MemoryInfo();
        Debug.getMemoryInfo(info);
        return info.getTotalPss();
    }

    /**
     * Writes to a separate report and starts from released models. The finally block releases them
     * again even when synthesis fails.
     */
    static void checkWarmVoices(Context context, VoiceEngine engine) throws Exception {
        JSONArray records = new JSONArray();
        File report = new File(context.getFilesDir(), "runs/speech-cache-final.json");
        engine.closeCachedModels();
        try {
            // Alternate languages with warm sessions, then measure a release
            // and reload before final cleanup.
            for (String language : new String[]{"Arabic", "Persian", "Arabic", "Persian"}) {
                long start = SystemClock.elapsedRealtimeNanos();
                GeneratedAudio sound = engine.synthesize(language.equals("Arabic")
                        ? "مرحباً. كيف حالك؟" : "سلام، حال شما چطور است؟", language);
                records.put(new JSONObject().put("language", language)
                        .put("seconds", (SystemClock.elapsedRealtimeNanos() - start) / 1e9)
                        .put("samples", sound.getSamples().length)
                        .put("pss_kb", pss()));
                save(report, records);
            }
            engine.closeCachedModels();
            GeneratedAudio sound = engine.synthesize("مرحباً.", "Arabic");
            // Set to true when synthesis after the release returns at least one sample.
            records.put(new JSONObject().put("released_and_reloaded",
                    sound.getSamples().length > 0));
            save(report, records);
        } finally {
            engine.closeCachedModels();
        }
    }

    private static void save(File report, JSONArray records) throws Exception {
        // Overwrites the report with the full array indented by two spaces, so the file always
        // holds every record gathered so far.
        Files.write(report.toPath(), records.toString(2).getBytes(StandardCharsets.UTF_8));
    }
}
