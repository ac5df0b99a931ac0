/*
 * Connects TranslatorUi to translation, voice capture, speech playback and model setup. Each long
 * action calls begin(), which stores a fresh stop flag in task and marks the screen busy. The work
 * then runs on the single worker thread and posts back through runOnUiThread to end(), which
 * clears task only if that flag still owns it. A translation first tries a fixed phrase lookup,
 * then falls back to translateText on the local server. review() checks the result,
 * MainActivityRunnable calls show(), and show() saves history and may call speak(). Speech runs on
 * its own speaker thread and stops through the shared speechStop flag, so playback can overlap a
 * new task.
 */
package com.talrivia.milmmtpilot;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.k2fsa.sherpa.onnx.GeneratedAudio;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher activity: glue between TranslatorUi and the classes that hold the rules. Long work
 * runs on one worker thread with its own stop flag; speech runs on a second one.
 */
public final class MainActivity extends Activity {
    /**
     * A path relative to the external files directory; model() resolves it, and translateText also
     * passes it to voice.verified before starting the server.
     */
    static final String TRANSLATION_MODEL = "models/translation/model.gguf";
    /**
     * The voice-activity model that both the recording endpoint and the transcription gate load
     * from the external files directory.
     */
    static final String VAD_MODEL = "models/vad/silero_vad.onnx";
    /**
     * remember() puts the newest entry first and then copies older ones until the list holds this
     * many, so the oldest fall off.
     */
    private static final int HISTORY_LIMIT = 50;
    /**
     * A 16 kHz rate makes the 30-second capture buffer 480,000 samples and each 0.1-second read
     * 1,600 samples.
     */
    private static final int RECORD_RATE = 16_000;
    /**
     * The request code that onRequestPermissionsResult matches before it retries recording.
     */
    private static final int RECORD_PERMISSION = 7;
    /**
     * Captures the digits just before a final U+066A percent sign; a download message ending in
     * "42٪" yields group "42".
     */
    private static final Pattern PERCENT = Pattern.compile("(\\d+)\u066a$");

    /** What a finished translation speaks: the text and its language. */
    static final class Speech {
        /**
         * Kept as lastSpoken so that replay repeats the same text in the same language, even after
         * the direction has been swapped.
         */
        final String text;
        final String language;

        Speech(String text, String language) {
            this.text = text;
            this.language = language;
        }
    }

    /**
     * Translation, recording, model preparation, repair and the checks all queue here, one at a
     * time; busy() also refuses a second task while one is running.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * A separate thread, so playback of one result can continue while the worker starts the next
     * task.
     */
    private final ExecutorService speaker = Executors.newSingleThreadExecutor();
    /**
     * Shared with VoiceEngine, GreekSpeechClient and every SpeechPlayer; speak() and speechCheck()
     * reset it to false, and stopAll() sets it.
     */
    private final AtomicBoolean speechStop = new AtomicBoolean();
    /**
     * Tracks server failures; translateText refuses to start while canTryServer is false and
     * reports success or failure back to it.
     */
    private final TranslationResidency residency = new TranslationResidency();
    private final Handler main = new Handler(Looper.getMainLooper());
    TranslatorUi ui;
    private LlamaServer server;
    private VoiceEngine voice;
    private GreekSpeechClient greek;
    private BundledModels models;
    /**
     * The current task's stop flag, or null when idle; callbacks compare their own flag against it
     * so that results from a stopped or replaced task are ignored.
     */
    private volatile AtomicBoolean task;
    /**
     * The finish flag of the capture in progress; setting it ends recording early but still
     * transcribes what was heard, while the task flag aborts entirely.
     */
    private volatile AtomicBoolean recording;
    /**
     * True when Persian is the source language; it drives both the language getters and every
     * label.
     */
    private boolean persianToArabic = true;
    /**
     * Records whether the input came from voice, so the edit button shows the correction helper
     * only for a transcript.
     */
    private boolean fromVoice;
    /**
     * True from the start of speak() until its completion runs on the UI thread; end() and the
     * download poll keep the stop button visible while it is set.
     */
    private volatile boolean speaking;
    /**
     * The estimate from the last recording; it stays 0 until a recording reaches VoiceStyle.pitch
     * and feeds the female-or-male choice in speak().
     */
    private double pitch;
    private Speech lastSpoken;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ui = new TranslatorUi(this);
        ui.build();
        // The direction is restored before applyDirection so that the labels and hint match the
        // saved state; a fresh start defaults to Persian first.
        if (saved != null) persianToArabic = saved.getBoolean("persian_to_arabic", true);
        applyDirection();
        if (saved != null) {
            ui.input.setText(saved.getString("input", ""));
            // Output is set only when the key exists, otherwise whatever TranslatorUi.build put
            // there stays.
            if (saved.containsKey("output")) ui.output.setText(saved.getString("output"));
        }
        ui.swap.setOnClickListener(view -> swap());
        ui.source.setOnClickListener(view -> swap());
        ui.target.setOnClickListener(view -> swap());
        // The translate button asks for the result to be spoken only when the neon dashboard is
        // off.
        ui.translate.setOnClickListener(view -> translate(ui.input.getText().toString(), !ui.neon));
        ui.stop.setOnClickListener(view -> stopAll());
        ui.type.setOnClickListener(view -> editInput(false));
        ui.edit.setOnClickListener(view -> editInput(fromVoice));
        ui.copy.setOnClickListener(view -> copyOutput());
        ui.phrases.setOnClickListener(view -> showPhrases());
        ui.history.setOnClickListener(view -> showHistory());
        ui.settings.setOnClickListener(view -> showSettings());
        ui.record.setOnClickListener(view -> toggleRecording());
        // Speaks whatever the output field holds, in the current target language.
        ui.speak.setOnClickListener(view -> speak(new Speech(
                ui.output.getText().toString(), targetLanguage())));
        ui.replay.setOnClickListener(view -> {
            if (lastSpoken != null) speak(lastSpoken);
        });
        // Hidden until begin(), speak() or startDownload() shows it.
        ui.stop.setVisibility(View.GONE);
        server = new LlamaServer(getApplicationInfo().nativeLibraryDir,
                getDir("sockets", MODE_PRIVATE), getCacheDir(), false);
        voice = new VoiceEngine(this, speechStop);
        greek = new GreekSpeechClient(this, speechStop);
        // Runs last, because it may call begin(), which needs ui, and it may show the setup
        // dialog.
        checkModels();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("persian_to_arabic", persianToArabic);
        state.putString("input", ui.input.getText().toString());
        state.putString("output", ui.output.getText().toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        File model = model();
        // The server is prewarmed only when the model file already exists and diagnostics allow
        // it, so a first run without models starts nothing.
        if (model.isFile() && RuntimeDiagnostics.canPrewarmTranslation(this)) server.prewarm(model);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Stopping here only frees memory; the next translateText calls server.ensure, which
        // brings it back.
        if (RuntimeDiagnostics.translationMemoryPressure(this)) server.stop();
    }

    @Override
    protected void onDestroy() {
        // The flags are raised before the executors are shut down, so loops that poll them exit
        // even when an interrupt is not noticed.
        stopAll();
        worker.shutdownNow();
        speaker.shutdownNow();
        server.stop();
        greek.close();
        voice.closeCachedModels();
        super.onDestroy();
    }

    // ---- Direction -----------------------------------------------------------

    String sourceLanguage() {
        // sourceLanguage and targetLanguage always return opposite sides of the pair, chosen by
        // persianToArabic.
        return persianToArabic ? "Persian" : LanguagePair.OTHER;
    }

    String targetLanguage() {
        return persianToArabic ? LanguagePair.OTHER : "Persian";
    }

    private void applyDirection() {
        ui.source.setText(persianToArabic ? "فارسی" : LanguagePair.BUTTON);
        ui.target.setText(persianToArabic ? LanguagePair.BUTTON : "فارسی");
        ui.setDirection(persianToArabic);
        ui.input.setHint(persianToArabic ? "فارسی بنویسید …" : LanguagePair.HINT);
        ui.sourceLabel.setText(getString(R.string.source_input_label) + " · "
                + (persianToArabic ? "فارسی" : LanguagePair.FA_NAME));
        ui.targetLabel.setText("ترجمهٔ " + (persianToArabic ? LanguagePair.FA_NAME : "فارسی"));
    }

    private void swap() {
        // Swapping is ignored while a task holds the screen, so labels never change under a
        // running translation or recording.
        if (busy()) return;
        persianToArabic = !persianToArabic;
        applyDirection();
        String text = ui.input.getText().toString();
        // Non-blank input is translated again in the new direction without speaking it; blank
        // input only flips the labels.
        if (!text.trim().isEmpty()) translate(text, false);
    }

    // ---- Translation ---------------------------------------------------------

    private File model() {
        return new File(getExternalFilesDir(null), TRANSLATION_MODEL);
    }

    private boolean busy() {
        // Only the translation task flag counts here; playback and the download service do not
        // make the screen busy.
        return task != null;
    }

    /** Marks the screen busy and hands out the new task's stop flag. */
    private AtomicBoolean begin(String status) {
        // A new flag per task, so stopping one task never affects the next one.
        AtomicBoolean stop = new AtomicBoolean();
        task = stop;
        ui.setWorking(true);
        ui.setTranslationPulse(true);
        ui.stop.setVisibility(View.VISIBLE);
        ui.translate.setEnabled(false);
        ui.status.setText(status);
        return stop;
    }

    private void end(AtomicBoolean stop, String status) {
        // The identity check stops a late, older task from clearing a newer task's flag; the
        // screen is still unlocked either way.
        if (task == stop) task = null;
        ui.setWorking(false);
        ui.setTranslationPulse(false);
        // The stop button stays visible while speech is playing, because the same button stops
        // playback.
        if (task == null && !speaking) ui.stop.setVisibility(View.GONE);
        ui.translate.setEnabled(true);
        if (status != null) ui.status.setText(status);
    }

    void translate(String typed, boolean speakResult) {
        String text = typed.trim();
        // The text is trimmed first, so input of spaces only counts as empty and gets the prompt
        // status.
        if (text.isEmpty()) {
            ui.status.setText("ابتدا متنی بنویسید یا صحبت کنید.");
            return;
        }
        if (busy()) return;
        String source = sourceLanguage(), target = targetLanguage();
        // A known travel phrase is answered from the list at once on the UI thread, with no
        // worker, model or review, and is marked as a phrase.
        String phrase = IraqiPhrases.lookup(source, text, true);
        if (phrase != null) {
            new MainActivityRunnable(this, text, phrase, "", false, true, source, target,
                    speakResult ? new Speech(phrase, target) : null, "عبارت سفر از فهرست").run();
            return;
        }
        AtomicBoolean stop = begin("در حال ترجمه…");
        worker.execute(() -> {
            try {
                long start = SystemClock.elapsedRealtimeNanos();
                String result = translateText(source, target, text, stop, (part, partial) -> runOnUiThread(() -> {
                    // Streamed pieces are dropped once the task was stopped or replaced, so a
                    // stale translation cannot overwrite the screen.
                    if (task != stop) return;
                    ui.status.setText(getString(R.string.translation_part_status, part[0], part[1]));
                    ui.output.setText(partial);
                }));
                // Logs the elapsed time in seconds, e.g. 2,500,000,000 ns gives 2.5; the final
                // argument is -1 here.
                RuntimeDiagnostics.translation(this, source + " → " + target,
                        (SystemClock.elapsedRealtimeNanos() - start) / 1e9, -1);
                // Review runs on the worker, because the language-specific comparisons may be
                // slow.
                String[] review = review(source, target, text, result);
                runOnUiThread(() -> {
                    // end() runs before show(), so task is already free when show() speaks or
                    // another action begins.
                    end(stop, null);
                    new MainActivityRunnable(this, text, result, review[0], review[1] != null,
                            false, source, target, speakResult ? new Speech(result, target) : null,
                            "ترجمه آماده است").run();
                });
            } catch (Exception | LinkageError error) {
                // LinkageError is caught together with exceptions, so either kind ends the task
                // with a status instead of leaving the screen busy.
                runOnUiThread(() -> end(stop, failure(stop, error)));
            }
        });
    }

    /**
     * part holds {1-based segment number, segment count}; text is everything translated so far.
     */
    interface Partial { void update(int[] part, String text); }

    /**
     * Translates text segment by segment through the local server. Called on the worker thread.
     */
    String translateText(String source, String target, String text, AtomicBoolean stop,
            Partial partial) throws Exception {
        // While residency is still backing off, this fails fast with a message that failure()
        // matches word for word.
        if (!residency.canTryServer(SystemClock.elapsedRealtime())) {
            throw new IOException("Translation server is recovering");
        }
        // Arabic uses its own splitter only when SEGMENT_LONG_INPUT is set, Turkish always uses
        // its own, and every other source uses TextTools with the argument 200.
        List<TextTools.Segment> segments = source.equals("Arabic") && LanguagePair.SEGMENT_LONG_INPUT
                ? ArabicTranslationInput.segments(text)
                : source.equals("Turkish") ? TurkishText.segments(text) : TextTools.segments(text, 200);
        // The model file is checked through voice before the server loads it; a damaged file
        // surfaces through failure(), which can offer a repair.
        voice.verified(TRANSLATION_MODEL);
        File model = model();
        long waitStart = SystemClock.elapsedRealtimeNanos();
        try {
            RuntimeDiagnostics.stage(this, "Translation server start");
            // ensure runs on every call, so a server stopped under memory pressure or after a
            // failure is started again here.
            server.ensure(model, stop);
            RuntimeDiagnostics.modelEvent(this, "Translation model ready after "
                    + (SystemClock.elapsedRealtimeNanos() - waitStart) / 1_000_000 + " ms");
            List<String> outputs = new ArrayList<>();
            for (int i = 0; i < segments.size(); i++) {
                TextTools.Segment segment = segments.get(i);
                // Pass-through segments are copied unchanged and never reach the model, but they
                // still count towards the part numbers.
                if (segment.passThrough()) {
                    outputs.add(segment.text);
                    continue;
                }
                int[] part = {i + 1, segments.size()};
                String prepared = source.equals("German")
                        ? GermanText.forModel(source, segment.text) : TextTools.forModel(source, segment.text);
                String prompt = IraqiPrompt.build(source, LanguagePair.IRAQI_INSTRUCT, prepared);
                RuntimeDiagnostics.stage(this, "Translation part " + part[0] + "/" + part[1]);
                // Joins only the segments translated so far, so a streamed update can show earlier
                // parts in front of the current one.
                String done = TextTools.join(segments.subList(0, outputs.size()), outputs);
                String prefix = done.isEmpty() ? "" : done + " ";
                // A single segment streams its answer through partialTranslation; several segments
                // each wait for a full answer, passing IraqiPrompt.GRAMMAR.
                JSONObject answer = segments.size() == 1
                        ? server.completeStreaming(prompt, 512, stop,
                                json -> partial.update(part, prefix + partialTranslation(json)))
                        : server.complete(prompt, IraqiPrompt.GRAMMAR, 512, stop);
                // The content is itself JSON with a translation field; a malformed answer throws a
                // JSON error, which is not an IOException and so is not counted against the
                // server.
                outputs.add(new JSONObject(answer.getString("content")).getString("translation").trim());
                // The joined text is updated after every segment, so the screen grows part by part
                // even without streaming.
                partial.update(part, TextTools.join(segments.subList(0, outputs.size()), outputs));
            }
            residency.serverSucceeded();
            return TextTools.join(segments, outputs);
        } catch (IOException error) {
            // Only a failure that was not caused by the user's stop counts against the server; the
            // server is also stopped so the next ensure starts it afresh.
            if (!stop.get()) {
                residency.serverFailed(SystemClock.elapsedRealtime());
                server.stop();
            }
            throw error;
        }
    }

    /** The translation so far inside a streamed, still unfinished {"translation": "…"} answer. */
    static String partialTranslation(String json) {
        // Takes the text after the first colon and its next quote. For {"translation": "Hel the
        // result is "Hel", and for {"translation": "Hello"} the trailing quote and brace are cut,
        // giving "Hello".
        int colon = json.indexOf(':');
        int quote = colon < 0 ? -1 : json.indexOf('"', colon);
        if (quote < 0) return "";
        String value = json.substring(quote + 1);
        int close = value.lastIndexOf('"');
        // The last quote is cut only when nothing but an optional brace follows it. For ab\"c that
        // quote is escaped, "c" follows it, so it stays and unescaping gives ab"c.
        if (close >= 0 && value.substring(close + 1).trim().matches("}?")) value = value.substring(0, close);
        return value.replace("\\n", "\n").replace("\\\"", "\"").replace("\\\\", "\\");
    }

    /** Returns {warning, non-null when a number changed}. */
    static String[] review(String source, String target, String text, String result) {
        // Arabic is checked first, then German, then Turkish, so a pair that names two of these
        // uses the earlier branch.
        String warning;
        boolean numbers;
        if (source.equals("Arabic") || target.equals("Arabic")) {
            ArabicTranslationReview.Result compared = ArabicTranslationReview.compare(source, text, result);
            warning = compared.warning();
            numbers = compared.numbersDiffer;
        } else if (source.equals("German") || target.equals("German")) {
            warning = TranslationReview.warningGerman(source, text, result);
            numbers = GermanText.numbersDiffer(source, text, target, result);
        } else if (source.equals("Turkish") || target.equals("Turkish")) {
            warning = TurkishText.warning(source, text, target, result);
            numbers = TurkishText.numbersDiffer(source, text, target, result);
        } else {
            warning = TranslationReview.warning(text, result);
            numbers = TextTools.numbersDiffer(text, result);
        }
        // The wrong-script warning is added after whichever branch ran, so it can stack on top of
        // a language warning.
        if (TranslationReview.hasWrongScript(source, target, text, result)) {
            warning = join(warning, "زبان خروجی را بررسی کنید؛ متن ممکن است ترجمه نشده باشد.");
        }
        return new String[] {warning, numbers ? "numbers" : null};
    }

    private static String join(String first, String second) {
        // Joins with a newline and skips an empty side; join("", "b") gives "b" and join("a", "b")
        // gives "a\nb".
        return first.isEmpty() ? second : second.isEmpty() ? first : first + "\n" + second;
    }

    /** Persian status text for a failed task; offers the repair for a damaged model. */
    private String failure(AtomicBoolean stop, Throwable error) {
        // A stopped or interrupted task reports the stopped status before anything is logged, so a
        // user's cancel never lands in the technical report.
        if (stop.get() || error instanceof InterruptedException) return "متوقف شد.";
        RuntimeDiagnostics.error(this, error);
        if (error instanceof ModelIntegrityException) {
            offerRepair(((ModelIntegrityException) error).file);
            return "یک فایل مدل آسیب دیده است.";
        }
        // A missing model file outranks the message checks below, because most later failures
        // follow from it.
        if (!model().isFile()) {
            return getString(R.string.model_setup_required);
        }
        // These messages are compared as exact text, so changing them where they are thrown breaks
        // these mappings.
        if ("No speech recognized".equals(error.getMessage())) {
            return getString(R.string.capture_noise_status);
        }
        if ("Translation server is recovering".equals(error.getMessage())) {
            return "موتور ترجمه در حال بازیابی است؛ چند لحظه بعد دوباره تلاش کنید.";
        }
        if (error instanceof IllegalArgumentException) {
            return "این متن را نمی‌توان ترجمه کرد؛ آن را کوتاه‌تر کنید یا نشانه‌های ویژه را بردارید.";
        }
        return "انجام نشد؛ دوباره تلاش کنید. جزئیات در «گزارش فنی» است.";
    }

    /** Shows a finished translation; MainActivityRunnable calls it on the UI thread. */
    void show(String input, String output, String warning, boolean numbersChanged,
            boolean phrase, String source, String target, Speech speech, String status) {
        ui.input.setText(input);
        ui.output.setText(output);
        String note = warning;
        if (numbersChanged) note = join(note, "عددی در ترجمه با متن اصلی فرق دارد؛ آن را بررسی کنید.");
        // && binds tighter than ||: the dialect note appears for any phrase-list hit, or for an
        // Arabic source that IraqiPhrases recognises as dialect.
        if (phrase || source.equals("Arabic") && IraqiPhrases.knownDialect(input)) {
            note = join(note, LanguagePair.DIALECT_NOTE);
        }
        ui.engineNote.setText(note);
        // The note row is hidden when no warning was joined, so a result with no warning leaves no
        // empty row behind.
        ui.engineNote.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);
        ui.status.setText(status);
        ui.replay.setVisibility(View.VISIBLE);
        // Phrase-list answers are saved to history as well as model translations.
        remember(source, target, input, output);
        // Speaking last lets speak() replace the status set above with its own progress text.
        if (speech != null) speak(speech);
    }

    // ---- Copy, type, edit ------------------------------------------------------

    private void editInput(boolean correcting) {
        fromVoice = correcting;
        if (correcting) ui.helper.setText(R.string.correct_transcript_help);
        ui.input.requestFocus();
        // Puts the cursor after the last character, so typing continues the text instead of
        // replacing it.
        ui.input.setSelection(ui.input.getText().length());
        InputMethodManager keyboard = getSystemService(InputMethodManager.class);
        if (keyboard != null) keyboard.showSoftInput(ui.input, InputMethodManager.SHOW_IMPLICIT);
    }

    private void copyOutput() {
        String text = ui.output.getText().toString();
        getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("ترجمه", text));
        ui.status.setText("ترجمه کپی شد.");
    }

    // ---- History and phrases -------------------------------------------------

    private SharedPreferences preferences() {
        return getSharedPreferences("translator", MODE_PRIVATE);
    }

    JSONArray history() {
        try {
            // Stored JSON that cannot be parsed gives an empty history rather than an error.
            return new JSONArray(preferences().getString("history", "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    private void remember(String source, String target, String input, String output) {
        try {
            JSONArray old = history();
            // The new entry goes first. With 50 old entries, the loop copies indexes 0 to 48 and
            // stops at 50, dropping the oldest.
            JSONArray entries = new JSONArray().put(new JSONObject().put("source", source)
                    .put("target", target).put("input", input).put("output", output));
            for (int i = 0; i < old.length() && entries.length() < HISTORY_LIMIT; i++) {
                entries.put(old.get(i));
            }
            // apply() writes in the background; the next history() read still sees the new value
            // through the same preferences object.
            preferences().edit().putString("history", entries.toString()).apply();
        } catch (Exception error) {
            RuntimeDiagnostics.error(this, error);
        }
    }

    private void showHistory() {
        JSONArray entries = history();
        if (entries.length() == 0) {
            ui.status.setText("تاریخچه خالی است.");
            return;
        }
        String[] items = new String[entries.length()];
        for (int i = 0; i < items.length; i++) {
            JSONObject entry = entries.optJSONObject(i);
            items[i] = entry.optString("input") + " ← " + entry.optString("output");
        }
        new AlertDialog.Builder(this, R.style.SkySandDialog).setTitle("تاریخچه")
                .setItems(items, (dialog, which) -> {
                    JSONObject entry = entries.optJSONObject(which);
                    // Direction follows the stored source: Persian sets Persian first, and any
                    // other source sets the other direction.
                    persianToArabic = entry.optString("source").equals("Persian");
                    applyDirection();
                    ui.input.setText(entry.optString("input"));
                    ui.output.setText(entry.optString("output"));
                    ui.status.setText("از تاریخچه");
                }).show();
    }

    private void showPhrases() {
        List<String> items = new ArrayList<>();
        // Persian-first shows only column 0 of each row, while the other direction lists both
        // columns 1 and 2; choosing an item translates and speaks it.
        for (String[] row : IraqiPhrases.ROWS) {
            if (persianToArabic) items.add(row[0]);
            else {
                items.add(row[1]);
                items.add(row[2]);
            }
        }
        String[] list = items.toArray(new String[0]);
        new AlertDialog.Builder(this, R.style.SkySandDialog).setTitle("عبارت‌های سفر")
                .setItems(list, (dialog, which) -> translate(list[which], true)).show();
    }

    // ---- Voice input -----------------------------------------------------------

    private void toggleRecording() {
        AtomicBoolean active = recording;
        // A second tap during recording only raises the finish flag; the worker then ends capture
        // and still transcribes.
        if (active != null) {
            active.set(true);
            return;
        }
        // The busy check comes after the recording check, because a running recording itself holds
        // task.
        if (busy()) return;
        // Without permission it asks and returns; a grant comes back through
        // onRequestPermissionsResult, which calls this method again.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, RECORD_PERMISSION);
            return;
        }
        AtomicBoolean stop = begin(LanguagePair.AUTO_FINISH_MS > 0
                ? LanguagePair.LISTENING_AUTO : LanguagePair.LISTENING);
        AtomicBoolean finish = new AtomicBoolean();
        recording = finish;
        styleRecord(true);
        // The source is read on the UI thread before the worker starts, so a later swap cannot
        // change which recogniser runs.
        String source = sourceLanguage();
        worker.execute(() -> {
            try {
                float[] samples = record(stop, finish);
                runOnUiThread(() -> {
                    recording = null;
                    styleRecord(false);
                    ui.status.setText("در حال تشخیص گفتار…");
                });
                // The task flag aborts here, but the finish flag does not, so an early finish
                // still reaches transcription.
                if (stop.get()) throw new InterruptedException("Stopped");
                String transcript = transcribe(source, samples, stop);
                runOnUiThread(() -> {
                    // end() must free task before translate() below, which otherwise returns at
                    // its busy check and nothing happens.
                    end(stop, getString(R.string.review_transcript_help));
                    // A null transcript means no speech, so the noise status replaces the review
                    // hint just set.
                    if (transcript == null) {
                        ui.status.setText(R.string.capture_noise_status);
                        return;
                    }
                    fromVoice = true;
                    ui.input.setText(transcript);
                    ui.helper.setText(R.string.review_transcript_help);
                    translate(transcript, true);
                });
            } catch (Exception | LinkageError error) {
                runOnUiThread(() -> {
                    recording = null;
                    styleRecord(false);
                    end(stop, failure(stop, error));
                });
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // A grant restarts the whole toggle, including its busy check; a denial only explains why.
        if (code == RECORD_PERMISSION && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) toggleRecording();
        else if (code == RECORD_PERMISSION) ui.status.setText("برای صحبت، اجازهٔ میکروفون لازم است.");
    }

    private void styleRecord(boolean active) {
        if (!active) ui.restoreRecord();
        else if (ui.neon) NeonDashboard.styleRecord(ui, true);
        else ui.record.setBackgroundTintList(android.content.res.ColorStateList.valueOf(TranslatorUi.CORAL));
    }

    /** Records 16 kHz mono until the stop flag, or the pause that SpeechEndpoint detects. */
    private float[] record(AtomicBoolean stop, AtomicBoolean finish) throws Exception {
        // The recorder buffer is at least 16,000 bytes, which is half a second of 16-bit mono, or
        // the platform minimum if that is larger.
        int minimum = AudioRecord.getMinBufferSize(RECORD_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                RECORD_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minimum, RECORD_RATE));
        // The endpoint detector exists only when AUTO_FINISH_MS is positive; otherwise only a tap,
        // a stop or the 30-second cap ends recording.
        SpeechEndpoint endpoint = LanguagePair.AUTO_FINISH_MS > 0
                ? new SpeechEndpoint(new File(getExternalFilesDir(null), VAD_MODEL).getAbsolutePath(),
                        LanguagePair.AUTO_FINISH_MS) : null;
        float[] samples = new float[RECORD_RATE * 30];
        int count = 0;
        try {
            RuntimeDiagnostics.stage(this, "Recording");
            recorder.startRecording();
            short[] buffer = new short[RECORD_RATE / 10];
            float[] chunk = new float[buffer.length];
            while (!stop.get() && !finish.get() && count < samples.length) {
                // Each read is capped at the space left in samples, so the copy below never runs
                // past the 30-second buffer.
                int read = recorder.read(buffer, 0, Math.min(buffer.length, samples.length - count));
                // A negative count is an AudioRecord error code, not a length.
                if (read < 0) throw new IOException("Microphone read failed");
                // Converts 16-bit values to floats in [-1, 1); -32768 becomes -1.0 and 16384
                // becomes 0.5.
                for (int i = 0; i < read; i++) chunk[i] = buffer[i] / 32768f;
                System.arraycopy(chunk, 0, samples, count, read);
                count += read;
                // The detector sees each chunk right after it is stored, so the speech that ends
                // the recording is kept.
                if (endpoint != null && endpoint.accept(chunk, 0, read)) break;
            }
        } finally {
            // The recorder and detector are released on every exit path, including a read failure
            // or an endpoint error.
            recorder.stop();
            recorder.release();
            if (endpoint != null) endpoint.close();
        }
        // Returns only the samples actually read, e.g. 1.2 s of audio gives 19,200 samples.
        return java.util.Arrays.copyOf(samples, count);
    }

    /** Returns the transcript, or null when the recording holds no speech. */
    private String transcribe(String source, float[] samples, AtomicBoolean stop) throws Exception {
        // The gate rejects silence before any recogniser is loaded, and try-with-resources closes
        // the gate before recognition starts.
        try (GreekVoiceGate gate = new GreekVoiceGate(
                new File(getExternalFilesDir(null), VAD_MODEL).getAbsolutePath())) {
            if (!gate.containsSpeech(samples, stop)) return null;
        }
        // Averages each pair of samples into both slots of the pair and drops an odd last sample;
        // 5 samples give a 4-element array. It feeds only the pitch estimate.
        float[] stereo = new float[samples.length / 2 * 2];
        for (int i = 0; i + 1 < samples.length; i += 2) {
            stereo[i] = stereo[i + 1] = (samples[i] + samples[i + 1]) * 0.5f;
        }
        pitch = VoiceStyle.pitch(stereo);
        RuntimeDiagnostics.stage(this, "Speech recognition");
        try {
            // Persian uses Vosk, preferring the "vosk-fa-042" model when present; Greek uses its
            // own recogniser; every other language goes to Whisper.
            if (source.equals("Persian")) {
                return voice.transcribeVosk(samples,
                        voice.hasPersianEngine("vosk-fa-042") ? "vosk-fa-042" : "vosk-fa");
            }
            if (source.equals("Greek")) {
                try (GreekRecognizer recognizer = new GreekRecognizer(
                        new File(getExternalFilesDir(null), "models/asr/el").getAbsolutePath())) {
                    return recognizer.transcribe(samples, stop);
                }
            }
            return voice.transcribeWhisper(samples, source);
        } catch (IOException error) {
            // A recogniser that heard nothing is treated like the gate's silence and returns null,
            // so the caller shows the noise status.
            if ("No speech recognized".equals(error.getMessage())) return null;
            throw error;
        }
    }

    // ---- Speech output ---------------------------------------------------------

    private String voiceMode() {
        // "auto" is the default, so the voice follows the recorded pitch until the user picks one.
        return preferences().getString("voice", "auto");
    }

    void speak(Speech speech) {
        if (speech.text.trim().isEmpty()) return;
        // Persian output is spoken only when SPEAK_PERSIAN allows it; nothing else changes on
        // screen.
        if (speech.language.equals("Persian") && !LanguagePair.SPEAK_PERSIAN) return;
        boolean female = VoiceStyle.female(voiceMode(), pitch);
        // The note warns that a female voice is unavailable, but speech still goes ahead with
        // whatever synthesize returns.
        if (female && speech.language.equals(LanguagePair.OTHER) && !LanguagePair.OTHER_FEMALE) {
            ui.engineNote.setText(LanguagePair.FEMALE_NOTE);
            ui.engineNote.setVisibility(View.VISIBLE);
        }
        // lastSpoken is set before playback, so replay works even when this attempt fails.
        lastSpoken = speech;
        // The flag is cleared for this run; a stopAll before this point does not carry over.
        speechStop.set(false);
        speaking = true;
        ui.stop.setVisibility(View.VISIBLE);
        ui.speak.setEnabled(false);
        ui.status.setText("در حال ساختن صدا…");
        // Posted by the players when sound actually begins, so the status changes only once audio
        // plays.
        Runnable started = () -> runOnUiThread(() -> ui.status.setText("در حال پخش…"));
        speaker.execute(() -> {
            String status = "پخش شد.";
            try {
                if (speech.language.equals("Greek")) {
                    greek.speak(speech.text, started);
                } else {
                    String language = speech.language;
                    try (SpeechPlayer player = new SpeechPlayer(this, speechStop)) {
                        // Text is split into chunks and synthesised on demand; the third argument
                        // is true unless RuntimeDiagnostics reports tight memory.
                        SpeechLookahead.<GeneratedAudio>play(
                                VoiceStyle.chunks(VoiceStyle.spokenText(speech.text, language)),
                                speechStop, !RuntimeDiagnostics.tightMemory(this),
                                (text, cancelled) -> voice.synthesize(text, language, female),
                                audio -> player.playUnlinked(audio.getSamples(), audio.getSampleRate(), started));
                    }
                }
            } catch (Exception | LinkageError error) {
                // A stop during playback reports the stopped status, not an error, and is not
                // logged.
                status = speechStop.get() || error instanceof InterruptedException
                        ? "پخش متوقف شد." : speechFailure(error);
            }
            String shown = status;
            runOnUiThread(() -> {
                // The stop button is hidden only if no task also needs it.
                speaking = false;
                ui.speak.setEnabled(true);
                if (task == null) ui.stop.setVisibility(View.GONE);
                ui.status.setText(shown);
            });
        });
    }

    private String speechFailure(Throwable error) {
        // String.valueOf turns a null message into "null", so the prefix checks below are safe to
        // call.
        String message = String.valueOf(error.getMessage());
        if (message.startsWith("Media volume muted")) return "صدای رسانه بسته است؛ صدا را زیاد کنید و دوباره پخش کنید.";
        if (message.startsWith("Audio focus lost")) return "پخش قطع شد؛ دوباره پخش را بزنید.";
        RuntimeDiagnostics.error(this, error);
        if (error instanceof ModelIntegrityException) {
            // The repair dialog must be built on the UI thread, and this method runs on the
            // speaker thread.
            runOnUiThread(() -> offerRepair(((ModelIntegrityException) error).file));
            return "یک فایل مدل صدا آسیب دیده است.";
        }
        return "پخش صدا انجام نشد؛ جزئیات در «گزارش فنی» است.";
    }

    private void stopAll() {
        AtomicBoolean current = task;
        // Only the flags are raised; each worker still calls end(), which unlocks the screen.
        if (current != null) current.set(true);
        AtomicBoolean listening = recording;
        if (listening != null) listening.set(true);
        speechStop.set(true);
        // Cancels the server request in flight so a long completion does not run on until it
        // finishes by itself.
        server.cancelActive();
        ModelDownloadService.cancel();
        ui.status.setText("متوقف شد.");
    }

    // ---- Models ------------------------------------------------------------------

    private void checkModels() {
        try {
            // An invalid model list is reported once on screen, and models stays null.
            models = BundledModels.requestedDownload(this);
        } catch (IllegalStateException error) {
            RuntimeDiagnostics.error(this, error);
            ui.status.setText("فهرست مدل‌ها نامعتبر است.");
            return;
        }
        // Three outcomes: files must be downloaded (ask first), files exist but need preparing (do
        // it on the worker), or all is ready (nothing to do).
        if (models.needsDownload()) {
            showSetup();
        } else if (!models.ready()) {
            AtomicBoolean stop = begin(getString(R.string.model_setup_prepare));
            worker.execute(() -> {
                try {
                    // Progress is ignored here; only the begin() status is shown while files are
                    // prepared.
                    models.ensure(stop, percent -> { });
                    runOnUiThread(() -> end(stop, "آماده"));
                } catch (Exception error) {
                    runOnUiThread(() -> end(stop, failure(stop, error)));
                }
            });
        }
    }

    private void showSetup() {
        long remaining = models.downloadEstimate().remainingBytes;
        // A remaining size of 0 means everything is already cached, so no download size is shown.
        String message = getString(R.string.model_setup_required) + "\n\n" + (remaining == 0
                ? getString(R.string.model_setup_cached_message)
                : getString(R.string.model_setup_download_message,
                        Formatter.formatShortFileSize(this, remaining)));
        new AlertDialog.Builder(this, R.style.SkySandDialog)
                .setTitle(R.string.model_setup_title).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.model_setup_accept, (dialog, which) -> startDownload())
                .setNegativeButton(R.string.model_setup_later,
                        (dialog, which) -> ui.status.setText(R.string.model_setup_required))
                .show();
    }

    private void startDownload() {
        // The start time serves as an id, so the poll below ignores state left over from an
        // earlier transfer.
        long id = SystemClock.elapsedRealtimeNanos();
        startForegroundService(new Intent(this, ModelDownloadService.class).putExtra("transfer_id", id));
        ui.setWorking(true);
        ui.stop.setVisibility(View.VISIBLE);
        ui.status.setText(getString(R.string.model_setup_prepare));
        main.post(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) return;
                ModelDownloadService.State state = ModelDownloadService.state();
                // Polling continues every 250 ms while there is no state, the state is another
                // transfer's, or this transfer is still running.
                if (state == null || state.id != id || state.running) {
                    if (state != null && state.id == id) {
                        // A message ending in a percent figure is rebuilt from LanguagePair's
                        // setup text; any other message is shown as it is.
                        Matcher percent = PERCENT.matcher(state.message);
                        ui.status.setText(percent.find()
                                ? LanguagePair.SETUP + percent.group(1) + LanguagePair.SETUP_SUFFIX
                                : state.message);
                    }
                    main.postDelayed(this, 250);
                    return;
                }
                // Readiness is re-read after the service finishes; task is not touched, because
                // downloads never call begin().
                models.refreshReady();
                ui.setWorking(false);
                if (task == null && !speaking) ui.stop.setVisibility(View.GONE);
                ui.status.setText(state.message);
            }
        });
    }

    private void offerRepair(File damaged) {
        try {
            // The damaged file is invalidated before the dialog appears, so even "later" leaves it
            // marked for a fresh download.
            models.invalidate(damaged);
        } catch (Exception error) {
            RuntimeDiagnostics.error(this, error);
        }
        new AlertDialog.Builder(this, R.style.SkySandDialog).setTitle("ترمیم مدل")
                .setMessage("فایل مدل «" + damaged.getName() + "» آسیب دیده است. دوباره دریافت شود؟")
                .setPositiveButton("ترمیم", (dialog, which) -> repair())
                .setNegativeButton(R.string.model_setup_later, null).show();
    }

    private void repair() {
        if (busy()) return;
        // The status starts at 0 percent and is updated from each progress callback until the
        // repair ends.
        AtomicBoolean stop = begin(getString(R.string.repair_progress, 0));
        worker.execute(() -> {
            try {
                models.repair(stop, percent -> runOnUiThread(
                        () -> ui.status.setText(getString(R.string.repair_progress, percent))));
                runOnUiThread(() -> end(stop, "مدل‌ها ترمیم شدند."));
            } catch (Exception error) {
                runOnUiThread(() -> end(stop, failure(stop, error)));
            }
        });
    }

    // ---- Settings ----------------------------------------------------------------

    private void showSettings() {
        String[] items = {
                ui.neon ? "ظاهر کلاسیک" : "ظاهر داشبورد نئونی",
                LanguagePair.VOICE_LABEL,
                "بررسی سلامت مدل‌ها",
                "بررسی ترجمهٔ آفلاین",
                "بررسی گفتار",
                "گزارش فنی",
                "پاک کردن گزارش‌های فنی"};
        new AlertDialog.Builder(this, R.style.SkySandDialog).setTitle("تنظیمات")
                .setItems(items, (dialog, which) -> {
                    // The indexes follow the items array above; index 6 falls through to default
                    // and clears both diagnostic stores.
                    switch (which) {
                        case 0: ui.switchAppearance(); break;
                        case 1: chooseVoice(); break;
                        case 2: checkModelFiles(); break;
                        case 3: offlineCheck(); break;
                        case 4: speechCheck(); break;
                        case 5: showReport(); break;
                        default:
                            RuntimeDiagnostics.clear(this);
                            greek.clearDiagnostics();
                            ui.status.setText("گزارش‌های فنی پاک شد.");
                    }
                }).show();
    }

    private void chooseVoice() {
        // modes and labels line up by index, so "female" pairs with the first label.
        String[] modes = {"female", "male", "auto"};
        String[] labels = {"زنانه", "مردانه", "خودکار (از روی صدای شما)"};
        new AlertDialog.Builder(this, R.style.SkySandDialog).setTitle(LanguagePair.VOICE_LABEL)
                .setItems(labels, (dialog, which) -> {
                    preferences().edit().putString("voice", modes[which]).apply();
                    ui.status.setText("صدا: " + labels[which]);
                    if (modes[which].equals("female") && !LanguagePair.OTHER_FEMALE) {
                        ui.engineNote.setText(LanguagePair.FEMALE_NOTE);
                        ui.engineNote.setVisibility(View.VISIBLE);
                    }
                }).show();
    }

    private void checkModelFiles() {
        if (busy()) return;
        AtomicBoolean stop = begin(getString(R.string.model_check_status));
        worker.execute(() -> {
            try {
                // Every pinned file is checked in turn, with the stop flag read between files; the
                // first damaged file ends the loop through failure().
                for (String path : voice.pins().keySet()) {
                    if (stop.get()) throw new InterruptedException("Stopped");
                    voice.verified(path);
                }
                runOnUiThread(() -> end(stop, "همهٔ مدل‌ها سالم هستند."));
            } catch (Exception error) {
                runOnUiThread(() -> end(stop, failure(stop, error)));
            }
        });
    }

    private void offlineCheck() {
        if (busy()) return;
        // Each row holds {id, source language, text}, and the target is derived from the source.
        String[][] checks = LanguagePair.CHECKS;
        AtomicBoolean stop = begin(getString(R.string.offline_check_status, 0, checks.length));
        worker.execute(() -> {
            try {
                JSONArray results = new JSONArray();
                int flagged = 0;
                for (int i = 0; i < checks.length; i++) {
                    int done = i;
                    runOnUiThread(() -> ui.status.setText(
                            getString(R.string.offline_check_status, done, checks.length)));
                    String source = checks[i][1];
                    String target = source.equals("Persian") ? LanguagePair.OTHER : "Persian";
                    long start = SystemClock.elapsedRealtimeNanos();
                    // Uses the same path as a user translation, but without screen updates.
                    String result = translateText(source, target, checks[i][2], stop, (part, text) -> { });
                    String[] review = review(source, target, checks[i][2], result);
                    // A row is flagged when it has a warning, a changed number, or both.
                    if (!review[0].isEmpty() || review[1] != null) flagged++;
                    results.put(new JSONObject().put("id", checks[i][0]).put("language", source)
                            .put("text", checks[i][2]).put("translation", result)
                            .put("warning", review[0]).put("numbers_differ", review[1] != null)
                            .put("seconds", (SystemClock.elapsedRealtimeNanos() - start) / 1e9));
                }
                // The results go to files/runs/offline-translation.json as JSON indented by 2
                // spaces; each run overwrites the last.
                File runs = new File(getFilesDir(), "runs");
                if (!runs.isDirectory() && !runs.mkdirs()) throw new IOException("Cannot create runs folder");
                Files.write(new File(runs, "offline-translation.json").toPath(),
                        results.toString(2).getBytes(StandardCharsets.UTF_8));
                String summary = "بررسی ترجمهٔ آفلاین: " + checks.length + " مورد، "
                        + flagged + " مورد نیازمند بررسی.";
                runOnUiThread(() -> end(stop, summary));
            } catch (Exception error) {
                runOnUiThread(() -> end(stop, failure(stop, error)));
            }
        });
    }

    private void speechCheck() {
        if (busy()) return;
        AtomicBoolean stop = begin(getString(R.string.recognition_check_status));
        // Cleared because the smoke playback below uses the shared flag, and a previous stopAll
        // would otherwise stop it at once.
        speechStop.set(false);
        worker.execute(() -> {
            try {
                // A short smoke sample is played first, so sound output is exercised before the
                // stored speech checks run.
                GeneratedAudio smoke = voice.synthesize(LanguagePair.SMOKE_TEXT, LanguagePair.OTHER);
                try (SpeechPlayer player = new SpeechPlayer(this, speechStop)) {
                    player.playUnlinked(smoke.getSamples(), smoke.getSampleRate(), () -> { });
                }
                File runs = new File(getFilesDir(), "runs");
                if (!runs.isDirectory() && !runs.mkdirs()) throw new IOException("Cannot create runs folder");
                SpeechChecks.run(this, voice);
                SpeechChecks.checkWarmVoices(this, voice);
                runOnUiThread(() -> end(stop, "بررسی گفتار انجام شد؛ نتیجه در پوشهٔ runs ذخیره شد."));
            } catch (Exception | LinkageError error) {
                runOnUiThread(() -> end(stop, failure(stop, error)));
            }
        });
    }

    private void showReport() {
        // The report is read once, so "copy" copies exactly the text shown in the dialog.
        String report = RuntimeDiagnostics.report(this);
        new AlertDialog.Builder(this, R.style.SkySandDialog).setTitle("گزارش فنی").setMessage(report)
                .setPositiveButton("کپی", (dialog, which) -> {
                    getSystemService(ClipboardManager.class).setPrimaryClip(
                            ClipData.newPlainText("گزارش فنی", report));
                    ui.status.setText("گزارش فنی کپی شد.");
                })
                .setNegativeButton("بستن", null).show();
    }
}
