/*
 * Runs one model download at a time as a foreground service and publishes its progress through a
 * static State snapshot that callers read with state(). onStartCommand either handles a "cancel"
 * action, retags a download that is already running with a new generation, or claims the active
 * slot, goes foreground and queues the work on a shared single-thread executor. The worker holds a
 * partial wake lock while BundledModels downloads, reports throttled progress, and posts the
 * outcome to the main thread. There, complete() publishes the final State and stops the service.
 */
package com.talrivia.milmmtpilot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a single model download/verification transaction as a foreground service.
 */
public final class ModelDownloadService extends Service {
    private static final String CHANNEL = "offline-models";
    private static final int ID = 1401;
    /**
     * Shared by all instances, so queued transactions run one after another and never in parallel.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * The instance whose transaction is running, or null when idle; progress posts, complete() and
     * onDestroy check it so a stale instance cannot publish state.
     */
    private static volatile ModelDownloadService active;
    /**
     * Stays null until the first start request reaches the point where active is set.
     */
    private static volatile State state;

    /**
     * Set by cancel(); the worker checks it before starting and passes it into
     * BundledModels.download.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds a value only while the worker is downloading, so cancel() can reach that download; the
     * finally block clears it.
     */
    private volatile BundledModels models;
    /**
     * Transfer id of the current request, copied into every State so readers can match a snapshot
     * to their request.
     */
    private long generation;
    /**
     * Written on the main thread and limits notification refreshes to one per second.
     */
    private long lastNotice;
    /**
     * Written on the worker thread and limits progress handling to one call per 250 ms.
     */
    private long lastProgress;

    /** Immutable UI snapshot of a transaction, tagged with its generation. */
    static final class State {
        final long id;
        final boolean running;
        final boolean success;
        final String message;

        State(long id, boolean running, boolean success, String message) {
            this.id = id;
            this.running = running;
            this.success = success;
            this.message = message;
        }
    }

    static State state() {
        return state;
    }

    /** Cancels the active transaction, if any. */
    static void cancel() {
        // Reads the volatile field once, so a concurrent clear cannot land between the null check
        // and its use.
        ModelDownloadService service = active;
        if (service == null) return;
        service.cancelled.set(true);
        BundledModels current = service.models;
        if (current != null) current.cancelDownload();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // The notification's stop button sends this action. If no transaction is running, the
        // service stops right away instead of staying started with nothing to do.
        if (intent != null && "cancel".equals(intent.getAction())) {
            cancel();
            if (active == null) stopSelf();
            return START_NOT_STICKY;
        }
        // The transfer_id extra becomes the generation. If it is missing, or the intent is null,
        // the current elapsed-realtime nanoseconds serve as a fresh id.
        long requested = intent == null
                ? SystemClock.elapsedRealtimeNanos()
                : intent.getLongExtra(
                "transfer_id",
                SystemClock.elapsedRealtimeNanos());
        // A repeat start during a download queues no second job; it only retags the running
        // transaction with the new id and keeps its current message.
        if (active == this) {
            generation = requested;
            state = new State(generation, true, false, state.message);
            return START_NOT_STICKY;
        }
        active = this;
        generation = requested;
        // Clears a cancel flag left over from an earlier transaction on this instance.
        cancelled.set(false);
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL,
                        "\u062f\u0627\u0646\u0644\u0648\u062f \u0645\u062f\u0644\u200c\u0647\u0627\u06cc \u0622\u0641\u0644\u0627\u06cc\u0646",
                        NotificationManager.IMPORTANCE_LOW));
        Notification notice = notice("\u062f\u0631 \u062d\u0627\u0644 \u0628\u0631\u0631\u0633\u06cc \u0641\u0627\u06cc\u0644\u200c\u0647\u0627\u2026");
        try {
            // From API 29 the service passes the data-sync foreground type.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(ID, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(ID, notice);
            }
        } catch (SecurityException | IllegalStateException exception) {
            // If the system refuses the foreground start, no worker is queued, and complete()
            // publishes a failed State and stops the service.
            RuntimeDiagnostics.error(this, exception);
            complete(false, "\u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u0628\u0627\u0632 \u0646\u06af\u0647 \u062f\u0627\u0631\u06cc\u062f \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u062f\u0627\u0646\u0644\u0648\u062f \u0631\u0627 \u0634\u0631\u0648\u0639 \u06a9\u0646\u06cc\u062f");
            return START_NOT_STICKY;
        }
        state = new State(generation, true, false,
                "\u062f\u0631 \u062d\u0627\u0644 \u0628\u0631\u0631\u0633\u06cc \u0641\u0627\u06cc\u0644\u200c\u0647\u0627\u2026");
        WORKER.execute(() -> {
            boolean ok = false;
            // The failure message stays as the default; only success or cancellation replaces it.
            String message = "\u0622\u0645\u0627\u062f\u0647\u200c\u0633\u0627\u0632\u06cc \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f\u061b \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0648 \u0641\u0636\u0627\u06cc \u062e\u0627\u0644\u06cc \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f";
            PowerManager.WakeLock wake = null;
            try {
                // A cancel that arrives while the job is still queued ends it before the wake lock
                // is taken. The catch block treats this exception as a cancellation.
                if (cancelled.get()) throw new InterruptedException("Stopped");
                wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":model-setup");
                // The timeout of 21,600,000 ms (six hours) releases the lock even if the download
                // never returns.
                wake.acquire(21600000L);
                // Assigned before download starts so cancel() can reach it.
                models = BundledModels.requestedDownload(this);
                models.download(cancelled, this::progress);
                ok = true;
                message = "\u0645\u062f\u0644\u200c\u0647\u0627 \u0628\u0631\u0631\u0633\u06cc \u0648 \u0622\u0645\u0627\u062f\u0647 \u0634\u062f\u0646\u062f\u061b \u062a\u0631\u062c\u0645\u0647 \u0628\u062f\u0648\u0646 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0627\u0633\u062a";
            } catch (Exception | LinkageError exception) {
                // A failure counts as a cancellation when the flag is set or an
                // InterruptedException was thrown. LinkageError is also caught so it still ends in
                // complete().
                if (!cancelled.get() && !(exception instanceof InterruptedException)) {
                    // Only unexpected failures are reported; cancellations are not.
                    RuntimeDiagnostics.error(this, exception);
                } else {
                    message = "\u062f\u0627\u0646\u0644\u0648\u062f \u0645\u062a\u0648\u0642\u0641 \u0634\u062f\u061b \u062f\u0641\u0639\u0647\u0654 \u0628\u0639\u062f \u0627\u062f\u0627\u0645\u0647 \u0645\u06cc\u200c\u06cc\u0627\u0628\u062f";
                }
            } finally {
                // Cleared before reporting so a later cancel() does not reach a finished download.
                models = null;
                if (wake != null && wake.isHeld()) wake.release();
            }
            // Copied into effectively final locals because the lambda cannot capture the
            // reassigned variables.
            boolean result = ok;
            String text = message;
            // Progress posts queued after this one find active cleared and do nothing.
            main.post(() -> complete(result, text));
        });
        return START_NOT_STICKY;
    }

    /**
     * Does not clear active itself. onDestroy then publishes the stopped State, and the worker's
     * later complete() is ignored.
     */
    @Override public void onTimeout(int id, int type) {
        cancel();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override public void onDestroy() {
        // A destroy during a download cancels it and publishes a State that is neither running nor
        // successful.
        if (active == this) {
            cancel();
            active = null;
            state = new State(generation, false, false,
                    "\u062f\u0627\u0646\u0644\u0648\u062f \u0645\u062a\u0648\u0642\u0641 \u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u062f\u0627\u0645\u0647 \u062f\u0647\u06cc\u062f");
        }
        super.onDestroy();
    }

    private Notification notice(String text) {
        // Restarts this service with the "cancel" action. Request code 0 with FLAG_UPDATE_CURRENT
        // reuses a single PendingIntent.
        PendingIntent stop = PendingIntent.getService(this, 0,
                new Intent(this, ModelDownloadService.class)
                        .setAction("cancel"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("\u0622\u0645\u0627\u062f\u0647\u200c\u0633\u0627\u0632\u06cc \u0645\u062f\u0644\u200c\u0647\u0627\u06cc \u0622\u0641\u0644\u0627\u06cc\u0646")
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null,
                        "\u062a\u0648\u0642\u0641", stop).build())
                .build();
    }

    /**
     * Called on the worker thread by the download. For example, 512 of 2048 bytes gives 25; a
     * total of 0 is clamped to 1 to avoid dividing by zero.
     */
    private void progress(long transferred, long total, boolean verifying) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastProgress < 250L) return;
        lastProgress = now;
        String text = verifying ? "\u062f\u0631 \u062d\u0627\u0644 \u0628\u0631\u0631\u0633\u06cc \u0648 \u062a\u0631\u0645\u06cc\u0645 \u0641\u0627\u06cc\u0644\u200c\u0647\u0627\u2026"
                : "\u062f\u0627\u0646\u0644\u0648\u062f \u0645\u062f\u0644\u200c\u0647\u0627: "
                + (transferred * 100 / Math.max(1L,
                total)) + "\u066a";
        main.post(() -> {
            // Checked on the main thread because the post may run after complete() or onDestroy
            // has cleared active.
            if (active != this) return;
            state = new State(generation, true, false, text);
            // From API 33 the notification refreshes only if POST_NOTIFICATIONS is granted; the
            // State update above happens either way.
            if (now - lastNotice > 1000L
                    && (Build.VERSION.SDK_INT < 33 || checkSelfPermission(
                    android.Manifest.permission.POST_NOTIFICATIONS)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                lastNotice = now;
                getSystemService(NotificationManager.class).notify(ID, notice(text));
            }
        });
    }

    private void complete(boolean ok, String message) {
        // Makes repeated or late calls harmless. Clearing active before stopSelf also stops
        // onDestroy from overwriting this final State.
        if (active != this) return;
        state = new State(generation, false, ok, message);
        active = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }
}
