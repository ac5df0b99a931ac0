/*
 * Speaks and recognizes speech with the sherpa-onnx models under the external files directory.
 * Each model file is checked against its size and SHA-256 in download-models.json before it is
 * loaded, and loaded engines stay cached per model until closeCachedModels().
 */
package com.talrivia.milmmtpilot;

import android.content.Context;

import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.OfflineModelConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineStream;
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig;
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one engine per voice or speech model, built on first use and kept in the two maps below.
 * The speaking, transcribing and closing methods synchronize on the instance, so a load, a decode
 * and a release never overlap. hasPersianEngine and readTestWav are not synchronized and never
 * touch the caches.
 */
final class VoiceEngine {
    /**
     * Rate that every recognizer stream is fed at, and the rate readTestWav converts into.
     */
    private static final int RATE = 16_000;
    /**
     * Files that hasPersianEngine requires; transcribeVosk loads the same four from the same
     * directory.
     */
    private static final String[] TRANSDUCER =
            {"encoder.onnx", "decoder.onnx", "joiner.onnx", "tokens.txt"};

    private final Context context;
    /**
     * Shared stop flag: check() turns it into an InterruptedException, and verified passes it on
     * so hashing can stop early.
     */
    private final AtomicBoolean cancelled;
    /**
     * Keyed by voice name such as "fa-female"; recognizers are keyed by "vosk-fa-042", "vosk-fa"
     * or "whisper-base".
     */
    private final Map<String, OfflineTts> voices = new HashMap<>();
    private final Map<String, OfflineRecognizer> recognizers = new HashMap<>();
    /** Pins by model path from download-models.json, read on first use. */
    private Map<String, ModelDownloader.Entry> pins;

    VoiceEngine(Context context, AtomicBoolean cancelled) {
        this.context = context.getApplicationContext();
        this.cancelled = cancelled;
    }

    /**
     * Uses the male voice where a language has a choice.
     */
    GeneratedAudio synthesize(String text, String language) throws Exception {
        return synthesize(text, language, false);
    }

    /**
     * The voice name comes from the language and the flag, e.g. ("Persian", true) gives
     * "fa-female", while Greek and Arabic ignore the flag. An unsupported language fails before
     * the stop flag is even read.
     */
    synchronized GeneratedAudio synthesize(String text, String language, boolean female)
            throws Exception {
        // Arabic has only a male voice, matching LanguagePair.OTHER_FEMALE.
        String name = switch (language) {
            case "Persian" -> female ? "fa-female" : "fa-male";
            case "Arabic" -> "ar-male";
            case "Greek" -> "el";
            default -> throw new IOException("Unsupported speech language");
        };
        // Cancellation is checked before loading, before generating and after generating, so a
        // stop during a long load or synthesis discards the result.
        check();
        OfflineTts tts = voices.get(name);
        if (tts == null) {
            String directory = "models/tts/" + name + "/";
            RuntimeDiagnostics.stage(context, "Loading voice " + name);
            OfflineTtsVitsModelConfig vits = new OfflineTtsVitsModelConfig();
            // verified throws before anything is cached, so a missing or damaged model leaves no
            // entry and the next call tries the load again.
            vits.setModel(verified(directory + "model.onnx"));
            vits.setTokens(tokens(directory + "tokens.txt"));
            OfflineTtsModelConfig model = new OfflineTtsModelConfig();
            model.setVits(vits);
            OfflineTtsConfig config = new OfflineTtsConfig();
            config.setModel(model);
            // With no asset manager, the absolute paths returned by verified and tokens are opened
            // from storage.
            tts = new OfflineTts(null, config);
            voices.put(name, tts);
            RuntimeDiagnostics.modelEvent(context, "Voice loaded: " + name);
        }
        check();
        // Speaker id 0 at normal speed; the returned audio's sample rate is the voice's own, not
        // RATE.
        GeneratedAudio audio = tts.generate(text, 0, 1f);
        check();
        return audio;
    }

    /** model is "vosk-fa-042" or the legacy "vosk-fa"; samples are 16 kHz mono. */
    synchronized String transcribeVosk(float[] samples, String model) throws Exception {
        // Only these two names are accepted, so the cache can hold at most these two Vosk entries
        // plus Whisper.
        if (!model.equals("vosk-fa-042") && !model.equals("vosk-fa")) {
            throw new IOException("Unknown speech model");
        }
        check();
        OfflineRecognizer recognizer = recognizers.get(model);
        if (recognizer == null) {
            String directory = "models/asr/" + model + "/";
            RuntimeDiagnostics.stage(context, "Loading speech model " + model);
            OfflineTransducerModelConfig transducer = new OfflineTransducerModelConfig();
            transducer.setEncoder(verified(directory + "encoder.onnx"));
            transducer.setDecoder(verified(directory + "decoder.onnx"));
            transducer.setJoiner(verified(directory + "joiner.onnx"));
            OfflineModelConfig config = new OfflineModelConfig();
            config.setTransducer(transducer);
            config.setTokens(tokens(directory + "tokens.txt"));
            // load also stores the recognizer under the model name, so the next call skips this
            // block.
            recognizer = load(model, config);
        }
        return recognize(recognizer, samples);
    }

    /** Only Arabic is recognized with Whisper; samples are 16 kHz mono. */
    synchronized String transcribeWhisper(float[] samples, String language) throws Exception {
        // The language is checked before the stop flag, as in synthesize.
        if (!language.equals("Arabic")) throw new IOException("Unsupported speech language");
        check();
        OfflineRecognizer recognizer = recognizers.get("whisper-base");
        if (recognizer == null) {
            String directory = "models/asr/whisper-base/";
            RuntimeDiagnostics.stage(context, "Loading speech model whisper-base");
            OfflineWhisperModelConfig whisper = new OfflineWhisperModelConfig();
            whisper.setEncoder(verified(directory + "encoder.onnx"));
            whisper.setDecoder(verified(directory + "decoder.onnx"));
            OfflineModelConfig config = new OfflineModelConfig();
            config.setWhisper(whisper);
            config.setTokens(tokens(directory + "tokens.txt"));
            recognizer = load("whisper-base", config);
        }
        return recognize(recognizer, samples);
    }

    /** "vosk-legacy" and "vosk-fa" both name the legacy model, which is never downloaded. */
    boolean hasPersianEngine(String name) {
        // Maps "vosk-fa-042" to itself and both "vosk-legacy" and "vosk-fa" to "vosk-fa"; any
        // other name gives null and so false. Only presence is checked: no size, hash or pin.
        String directory = name.equals("vosk-fa-042") ? name
                : name.equals("vosk-legacy") || name.equals("vosk-fa") ? "vosk-fa" : null;
        // Returns null when external storage is unavailable, which is reported as no engine.
        File root = context.getExternalFilesDir(null);
        if (directory == null || root == null) return false;
        for (String file : TRANSDUCER) {
            if (!new File(root, "models/asr/" + directory + "/" + file).isFile()) return false;
        }
        return true;
    }

    /**
     * Engines are released before the maps are cleared, so no released engine can be handed out
     * again; the next speech call reloads and reverifies. The pins stay cached.
     */
    synchronized void closeCachedModels() {
        for (OfflineTts tts : voices.values()) tts.release();
        for (OfflineRecognizer recognizer : recognizers.values()) recognizer.release();
        voices.clear();
        recognizers.clear();
    }

    /**
     * Reads a 16-bit PCM WAV as 16 kHz mono: channels are averaged and other rates are resampled
     * by linear interpolation.
     */
    static float[] readTestWav(File file) throws IOException {
        // The whole file is read into memory, and all WAV fields are little-endian.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        // Needs at least the 12-byte header with the expected tags at offsets 0 and 8.
        if (wav.limit() < 12 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) {
            throw new IOException("Invalid test WAV");
        }
        // These stay zero if the data chunk comes before any format chunk, and the check below
        // then rejects the file.
        int format = 0, channels = 0, rate = 0, bits = 0;
        // Kept as a long so adding a chunk size near the 32-bit limit does not wrap.
        long position = 12;
        while (position + 8 <= wav.limit()) {
            int body = (int) position + 8;
            // Chunk sizes are unsigned 32-bit, hence the mask.
            long size = wav.getInt(body - 4) & 0xffffffffL;
            // A format chunk shorter than 16 bytes or running past the buffer is skipped like any
            // unknown chunk.
            if (wav.getInt(body - 8) == 0x20746d66 && size >= 16 && body + 16 <= wav.limit()) {
                // Channels and bits are read signed, so a huge value turns negative and fails the
                // checks below.
                format = wav.getShort(body) & 0xffff;
                channels = wav.getShort(body + 2);
                rate = wav.getInt(body + 4);
                bits = wav.getShort(body + 14);
            } else if (wav.getInt(body - 8) == 0x61746164) {
                // 1 is plain PCM and 0xFFFE the extensible header, used for more channels.
                if ((format != 1 && format != 0xFFFE) || bits != 16 || channels < 1 || rate < 1) {
                    throw new IOException("Unsupported test WAV");
                }
                // A streamed WAV may declare more data than it holds; the rest is read.
                int frames = (int) (Math.min(size, wav.limit() - body) / (2 * channels));
                float[] mono = new float[frames];
                for (int i = 0; i < frames; i++) {
                    float sum = 0;
                    for (int c = 0; c < channels; c++) {
                        sum += wav.getShort(body + 2 * (i * channels + c));
                    }
                    // Channels are averaged and then scaled to about -1 to 1, e.g. stereo samples
                    // 16384 and -16384 give 0.
                    mono[i] = sum / channels / 32768f;
                }
                if (rate == RATE) return mono;
                // The output length scales by 16000 / rate, e.g. 44100 frames at 44100 Hz give
                // 16000 samples. The long product avoids overflow.
                float[] resampled = new float[(int) ((long) frames * RATE / rate)];
                for (int i = 0; i < resampled.length; i++) {
                    // Position of the output sample in input frames, e.g. at 8000 Hz output 1
                    // falls at 0.5, halfway between mono[0] and mono[1].
                    double source = (double) i * rate / RATE;
                    int index = (int) source;
                    // Past the last frame the last value is held rather than reading beyond the
                    // array.
                    float next = index + 1 < frames ? mono[index + 1] : mono[index];
                    resampled[i] = (float) (mono[index] + (next - mono[index]) * (source - index));
                }
                return resampled;
            }
            // Chunks are padded to an even length.
            position = body + size + (size & 1);
        }
        // Reached when the chunks run out without a data chunk.
        throw new IOException("Invalid test WAV");
    }

    /**
     * Caches the recognizer before returning it, so both ASR paths share the reuse logic.
     */
    private OfflineRecognizer load(String name, OfflineModelConfig model) {
        OfflineRecognizerConfig config = new OfflineRecognizerConfig();
        config.setModelConfig(model);
        OfflineRecognizer recognizer = new OfflineRecognizer(null, config);
        recognizers.put(name, recognizer);
        RuntimeDiagnostics.modelEvent(context, "Speech model loaded: " + name);
        return recognizer;
    }

    /**
     * A fresh stream is made per call and released in finally, even when check throws, while the
     * recognizer stays cached for reuse.
     */
    private String recognize(OfflineRecognizer recognizer, float[] samples) throws Exception {
        check();
        OfflineStream stream = recognizer.createStream();
        try {
            stream.acceptWaveform(samples, RATE);
            recognizer.decode(stream);
            // A stop during decoding discards the text instead of returning it.
            check();
            String text = recognizer.getResult(stream).getText().trim();
            // Blank output is an error, so callers never receive an empty transcript.
            if (text.isEmpty()) throw new IOException("No speech recognized");
            return text;
        } finally {
            stream.release();
        }
    }

    /**
     * Checks a model file against its pin and returns its path. The legacy Persian model is
     * installed by hand and has no pin, so only its presence is checked.
     */
    String verified(String relative) throws Exception {
        File root = context.getExternalFilesDir(null);
        if (root == null) throw new IOException("Storage unavailable");
        File file = new File(root, relative);
        if (!file.isFile()) throw new IOException("Speech model missing: " + relative);
        ModelDownloader.Entry pin = pins().get(relative);
        if (pin != null) {
            new VerifiedModels(context).verify(file, pin.bytes, pin.sha256, cancelled);
        } else if (!relative.startsWith("models/asr/vosk-fa/")) {
            throw new IOException("Speech model not listed: " + relative);
        }
        return file.getAbsolutePath();
    }

    /** A checked token file, or an LF-only copy in the cache when it has CRLF line ends. */
    private String tokens(String relative) throws Exception {
        File file = new File(verified(relative));
        byte[] bytes = Files.readAllBytes(file.toPath());
        byte[] lf = TtsTokens.lf(bytes);
        if (lf.length == bytes.length) return file.getAbsolutePath();
        File copy = new File(context.getCacheDir(), relative.replace('/', '-'));
        Files.write(copy.toPath(), lf);
        return copy.getAbsolutePath();
    }

    /**
     * The manifest is read and parsed only once, then served from the field. If reading or parsing
     * throws, the field stays null and the next call tries again. A path listed twice keeps its
     * last entry.
     */
    Map<String, ModelDownloader.Entry> pins() throws Exception {
        if (pins != null) return pins;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream input = context.getAssets().open("download-models.json")) {
            byte[] buffer = new byte[8192];
            // Copies the asset in 8 KB reads until end of stream.
            for (int count; (count = input.read(buffer)) != -1; ) text.write(buffer, 0, count);
        }
        JSONArray files = new JSONObject(text.toString(StandardCharsets.UTF_8.name()))
                .getJSONArray("files");
        Map<String, ModelDownloader.Entry> read = new HashMap<>();
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            read.put(file.getString("path"), new ModelDownloader.Entry(file.getString("path"),
                    file.getLong("bytes"), file.getString("sha256")));
        }
        return pins = read;
    }

    /**
     * The message "Stopped" is what callers see on cancellation.
     */
    private void check() throws InterruptedException {
        if (cancelled.get()) throw new InterruptedException("Stopped");
    }
}
