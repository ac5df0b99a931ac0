/*
 * Records the last operation stage and last Java error in a per-process SharedPreferences store
 * and builds a plain-text diagnostics report. The process whose name ends in ":speech" keeps its
 * own store and mirrors it to diagnostics-speech.txt after each stage or error. The report, read
 * from the main "diagnostics" store, appends that file along with device, memory and recent
 * process-exit details. Memory checks read ActivityManager.MemoryInfo, and the translation
 * thresholds are left to TranslationResidency.
 */
package com.talrivia.milmmtpilot;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

final class RuntimeDiagnostics {
    /**
     * Chooses the store by process, so the speech process and the main process never write the
     * same preferences.
     */
    private static String store() {
        return Application.getProcessName().endsWith(":speech")
                ? "diagnostics-speech" : "diagnostics";
    }

    /**
     * Always true, so every error uses last_error_redacted and exit descriptions are left out of
     * report.
     */
    private static boolean redactErrors(Context context) {
        // Recorded exceptions keep only their class name and stack frames,
        // and exit records leave out their description.
        return true;
    }

    private static String errorField(Context context) {
        return redactErrors(context) ? "last_error_redacted" : "last_error";
    }

    /**
     * Records an event name and its wall-clock time in milliseconds, then mirrors the speech
     * process's store to its file.
     */
    static void stage(Context context, String event) {
        context.getSharedPreferences(store(), Context.MODE_PRIVATE).edit()
                .putString("stage", event)
                .putLong("stage_time", System.currentTimeMillis()).apply();
        save(context);
    }

    /**
     * Keeps the first 16,384 characters of the formatted error; a redacted error is the class name
     * followed by one "  at" line per frame.
     */
    static void error(Context context, Throwable throwable) {
        StringWriter buffer = new StringWriter();
        if (redactErrors(context)) {
            PrintWriter writer = new PrintWriter(buffer);
            writer.println(throwable.getClass().getName());
            for (StackTraceElement frame : throwable.getStackTrace()) writer.println("  at " + frame);
        } else {
            throwable.printStackTrace(new PrintWriter(buffer));
        }
        String message = buffer.toString();
        context.getSharedPreferences(store(), Context.MODE_PRIVATE).edit()
                .putString(errorField(context), message.substring(0, Math.min(message.length(), 16_384)))
                .apply();
        save(context);
    }

    /**
     * Returns early outside the speech process. It can read the values just stored because apply
     * updates the in-memory preferences at once, even though the disk write is later.
     */
    private static synchronized void save(Context appContext) {
        if (!store().equals("diagnostics-speech")) return;
        SharedPreferences preferences = appContext.getSharedPreferences(
                store(), Context.MODE_PRIVATE);
        // Example file content: "load at 1700000000000" on one line, then the recorded error or
        // the default text.
        String report = preferences.getString("stage", "none") + " at "
                + preferences.getLong("stage_time", 0L) + "\n"
                + preferences.getString(errorField(appContext), "No Java error recorded");
        AtomicFile target = new AtomicFile(new File(appContext.getFilesDir(), store() + ".txt"));
        FileOutputStream stream = null;
        try {
            stream = target.startWrite();
            stream.write(report.getBytes(StandardCharsets.UTF_8));
            target.finishWrite(stream);
        } catch (IOException ignored) {
            // startWrite may fail before a stream exists, in which case nothing is rolled back.
            if (stream != null) target.failWrite(stream);
        }
    }

    /**
     * Clears both stores and both mirror files from whichever process calls it.
     */
    static void clear(Context appContext) {
        for (String name : new String[] { "diagnostics", "diagnostics-speech" }) {
            appContext.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().apply();
            new AtomicFile(new File(appContext.getFilesDir(), name + ".txt")).delete();
        }
    }

    /**
     * Reads only the main store directly; the speech process's state arrives through its mirror
     * file.
     */
    static String report(Context appContext) {
        StringBuilder text = new StringBuilder("Smart Translator diagnostics\n");
        try {
            text.append("Version: ").append(appContext.getPackageManager().getPackageInfo(
                    appContext.getPackageName(), 0).versionName).append('\n');
        } catch (Exception ignored) { }
        text.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append("; Android ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memory);
        // Shifting by 20 turns bytes into whole MiB, for example 8,589,934,592 into 8192.
        text.append("RAM total/available MB: ").append(memory.totalMem >> 20)
                .append('/').append(memory.availMem >> 20).append('\n');
        SharedPreferences preferences = appContext.getSharedPreferences(
                "diagnostics", Context.MODE_PRIVATE);
        text.append("Last operation: ").append(preferences.getString("stage", "none"))
                .append(" at ").append(preferences.getLong("stage_time", 0L)).append('\n');
        text.append("Last translation: ").append(
                preferences.getString("translation", "none")).append('\n');
        text.append("Last model event: ").append(
                preferences.getString("model_event", "none")).append('\n');
        text.append(preferences.getString(errorField(appContext),
                "No Java error recorded")).append('\n');
        File speech = new File(appContext.getFilesDir(), "diagnostics-speech.txt");
        if (speech.isFile()) {
            try {
                text.append("Speech process: ").append(new String(java.nio.file.Files.readAllBytes(
                        speech.toPath()), StandardCharsets.UTF_8)).append('\n');
            } catch (IOException ignored) { }
        }
        // Exit reasons exist only on API 30 and later; at most 8 recent records are listed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            List<ApplicationExitInfo> exits = manager.getHistoricalProcessExitReasons(
                    appContext.getPackageName(), 0, 8);
            for (ApplicationExitInfo exit : exits) {
                text.append("Exit ").append(exit.getTimestamp()).append(' ')
                        .append(exit.getProcessName()).append(" reason=")
                        .append(exit.getReason()).append(" status=")
                        .append(exit.getStatus()).append(" pssKB=")
                        .append(exit.getPss()).append(" rssKB=")
                        .append(exit.getRss());
                if (!redactErrors(appContext)) {
                    text.append(" description=").append(exit.getDescription());
                }
                text.append('\n');
            }
        }
        return text.toString();
    }

    /** Returns true on low-RAM devices, below 5 GB total or below 900 MB available. */
    static boolean tightMemory(Context appContext) {
        ActivityManager manager = (ActivityManager) appContext.getSystemService(
                Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memory);
        return manager.isLowRamDevice() || memory.totalMem < 5L << 30
                || memory.availMem < 900L << 20;
    }

    /** Returns whether current system memory counts as pressure for translation. */
    static boolean translationMemoryPressure(Context appContext) {
        ActivityManager manager = (ActivityManager) appContext.getSystemService(
                Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memory);
        return TranslationResidency.underPressure(
                memory.lowMemory, memory.availMem, memory.threshold);
    }

    /** Returns whether current system memory allows prewarming translation. */
    static boolean canPrewarmTranslation(Context appContext) {
        ActivityManager manager = (ActivityManager) appContext.getSystemService(
                Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memory);
        return TranslationResidency.canPrewarm(
                memory.lowMemory, memory.availMem, memory.threshold);
    }

    /**
     * Stores one line such as "X, 1.23 s (0.40 s waiting for model)"; a negative wait leaves the
     * wait part out. It writes only to the main store and does not update the speech file.
     */
    static void translation(
            Context appContext, String languages, double seconds, double waited) {
        String value = String.format(Locale.ROOT, "%s, %.2f s", languages, seconds);
        if (waited >= 0) {
            value += String.format(Locale.ROOT, " (%.2f s waiting for model)", waited);
        }
        appContext.getSharedPreferences(
                "diagnostics", Context.MODE_PRIVATE).edit()
                .putString("translation", value).apply();
    }

    /**
     * Overwrites the previous model event in the main store, so report shows only the latest one.
     */
    static void modelEvent(Context appContext, String value) {
        appContext.getSharedPreferences(
                "diagnostics", Context.MODE_PRIVATE).edit()
                .putString("model_event", value).apply();
    }

}
