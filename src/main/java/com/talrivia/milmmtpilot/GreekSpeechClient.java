/*
 * Drives Greek speech through GreekSpeechService over Messenger IPC. speak plans the text into
 * parts, binds, and waits for the binder. For each part it sends a SYNTHESIZE message tagged with
 * a fresh request id, then polls the shared result slot every 20 ms until the main-looper handler
 * stores the matching reply. It plays the returned audio descriptor, waits out the part's pause,
 * and finally returns timing totals as JSON. Replies and connection callbacks arrive on the main
 * looper, so speak must run on another thread or the replies it waits for would never be
 * dispatched.
 */
package com.talrivia.milmmtpilot;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

final class GreekSpeechClient implements AutoCloseable {
    private final Context context;
    private final AtomicBoolean cancelled;
    /**
     * Holds at most one unread reply. Whoever removes or replaces a Bundle owns its descriptor and
     * must play it or close it through discard.
     */
    private final AtomicReference<Bundle> result = new AtomicReference<>();
    /**
     * Set by the connection callbacks and rethrown by check, so a waiting loop ends at its next
     * poll instead of running to the deadline.
     */
    private final AtomicReference<IOException> failure = new AtomicReference<>();
    private final Messenger replies =
            new Messenger(new Handler(Looper.getMainLooper(), this::receive));
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            remote = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            remote = null;
            failure.set(new IOException("Greek speech process stopped; see technical report"));
        }

        @Override
        public void onBindingDied(ComponentName name) {
            onServiceDisconnected(name);
        }

        @Override
        public void onNullBinding(ComponentName name) {
            onServiceDisconnected(name);
        }
    };
    private boolean bound;
    /**
     * Incremented before each send. accepts drops any reply whose echoed id differs, so a late
     * answer to an earlier part cannot be played as the current one.
     */
    private volatile long requestId;
    private volatile Messenger remote;
    /**
     * Set by close and cleared at the start of speak. While true, receive closes every arriving
     * reply.
     */
    private volatile boolean closed;

    GreekSpeechClient(Context context, AtomicBoolean cancelled) {
        this.context = context.getApplicationContext();
        this.cancelled = cancelled;
    }

    private static ParcelFileDescriptor descriptor(Bundle data) {
        return data == null ? null : data.getParcelable("audio");
    }

    /**
     * Closes the audio descriptor of a reply that will not be played and ignores close errors.
     * Null Bundles and Bundles without audio are no-ops.
     */
    private static void discard(Bundle data) {
        ParcelFileDescriptor descriptor = descriptor(data);
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
    }

    private boolean accepts(Bundle data) {
        return !closed && !cancelled.get() && data.getLong("request_id") == requestId;
    }

    private boolean receive(Message message) {
        if (message.what != GreekSpeechService.RESULT) return false;
        Bundle data = message.getData();
        if (!accepts(data)) discard(data);
        else {
            discard(result.getAndSet(data));
            // Re-checks after publishing, in case close, cancellation or a newer request id
            // arrived between the first check and the store. compareAndSet succeeds only if the
            // polling thread has not already taken the Bundle, so exactly one side closes its
            // descriptor.
            if (!accepts(data) && result.compareAndSet(data, null)) discard(data);
        }
        return true;
    }

    /**
     * Checks in order: cancellation or interrupt first, then connection failure, then the
     * deadline. Passing Long.MAX_VALUE turns off the timeout.
     */
    private void check(long deadline) throws Exception {
        if (cancelled.get() || Thread.currentThread().isInterrupted()) throw new InterruptedException("Stopped");
        if (failure.get() != null) throw failure.get();
        if (SystemClock.elapsedRealtime() > deadline) throw new IOException("Greek speech timed out; see technical report");
    }

    JSONObject speak(String translation, Runnable started) throws Exception {
        long planningStart = SystemClock.elapsedRealtimeNanos();
        List<GreekSpeech.Part> parts = GreekSpeech.plan(translation);
        double prosodyPlanSeconds = (SystemClock.elapsedRealtimeNanos() - planningStart) / 1_000_000_000.0;
        // Resets state so a client that was closed after an earlier failure accepts replies again,
        // and drops any stale reply.
        closed = false;
        discard(result.getAndSet(null));
        failure.set(null);
        try (SpeechPlayer player = new SpeechPlayer(context, cancelled)) {
            // Binds once and then keeps the binding across calls until close clears bound. If
            // bindService returns false, bound stays false and speak fails.
            if (!bound && !(bound = context.bindService(
                    new Intent(context, GreekSpeechService.class), connection, Context.BIND_AUTO_CREATE))) {
                throw new IOException("Greek speech service unavailable");
            }
            long deadline = SystemClock.elapsedRealtime() + 120_000L;
            while (remote == null) {
                check(deadline);
                Thread.sleep(20);
            }
            double speechComputeSeconds = 0.0;
            double audioSeconds = 0.0;
            int prosodyPauseMs = 0;
            double prosodyPacingSeconds = 0.0;
            for (GreekSpeech.Part part : parts) {
                check(deadline);
                discard(result.getAndSet(null));
                RuntimeDiagnostics.stage(context, "Greek voice synthesis request");
                Bundle request = new Bundle();
                request.putLong("request_id", ++requestId);
                request.putString("text", part.text);
                Message outgoing = Message.obtain(null, GreekSpeechService.SYNTHESIZE);
                outgoing.setData(request);
                outgoing.replyTo = replies;
                remote.send(outgoing);
                // The deadline restarts after every send, so each part gets its own 120 seconds
                // rather than sharing one total budget.
                deadline = SystemClock.elapsedRealtime() + 120_000L;
                Bundle response;
                while ((response = result.getAndSet(null)) == null) {
                    check(deadline);
                    Thread.sleep(20);
                }
                // The service sets both error and model_integrity_file for an integrity failure.
                // Testing this key first makes such replies surface as ModelIntegrityException
                // instead of a generic IOException.
                if (response.containsKey("model_integrity_file")) {
                    discard(response);
                    throw new ModelIntegrityException(
                            new File(response.getString("model_integrity_file")),
                            "Voice model checksum mismatch");
                }
                if (response.containsKey("error")) {
                    discard(response);
                    throw new IOException("Greek speech failed: " + response.getString("error"));
                }
                try (ParcelFileDescriptor descriptor = descriptor(response)) {
                    // The service reports the sample bytes plus a 44-byte header, so a smaller
                    // total cannot be valid audio.
                    if (descriptor == null || response.getLong("bytes") < 44) {
                        throw new IOException("Invalid speech audio descriptor");
                    }
                    speechComputeSeconds += response.getDouble("compute_seconds");
                    // For example, 22050 frames at 22050 Hz add 1.0 s.
                    audioSeconds += response.getInt("frames") / (double) response.getInt("rate");
                    // Extra playback time from playing each part slower than its synthesized speed.
                    double playbackRate = 0.95f;
                    // For example, 1.0 s of audio with speedScale 0.9 adds 1.0 / 0.95 × (1 / 0.9 −
                    // 1), about 0.117 s.
                    prosodyPacingSeconds += response.getInt("frames")
                            / (double) response.getInt("rate")
                            / playbackRate * ((1.0 / part.speedScale) - 1.0);
                    RuntimeDiagnostics.stage(context, "Greek audio playback");
                    player.playDescriptor(
                            descriptor.getFileDescriptor(), response.getLong("bytes"),
                            part.speedScale * 0.95f, started);
                }
                // Sleeps in slices of 1 to 20 ms so that cancellation is noticed during long
                // pauses.
                long pauseEnd = SystemClock.elapsedRealtime() + part.pauseMs;
                while (SystemClock.elapsedRealtime() < pauseEnd) {
                    check(Long.MAX_VALUE);
                    Thread.sleep(Math.min(20, Math.max(1, pauseEnd - SystemClock.elapsedRealtime())));
                }
                prosodyPauseMs += part.pauseMs;
            }
            // Reached with zero when there are no parts or every part had zero frames.
            if (audioSeconds == 0.0) throw new IOException("No speech generated");
            return new JSONObject().put("tts_compute_seconds", speechComputeSeconds)
                    .put("tts_first_queued_seconds",
                            (player.firstStart - planningStart) / 1_000_000_000.0)
                    .put("audio_seconds", audioSeconds)
                    .put("prosody_plan_seconds", prosodyPlanSeconds)
                    .put("prosody_pause_seconds", prosodyPauseMs / 1000.0)
                    .put("prosody_parts", parts.size())
                    .put("prosody_pacing_seconds", prosodyPacingSeconds)
                    .put("playback_engine", "mediaplayer-pcm16-isolated-synthesis")
                    .put("playback_rate", 0.95f).put("voice", "el");
        } catch (Exception | LinkageError error) {
            // Any failure, including LinkageError, is logged. Then close stops the service and
            // unbinds, so the next speak rebinds from scratch.
            RuntimeDiagnostics.error(context, error);
            close();
            throw error;
        }
    }

    @Override
    public void close() {
        // Set first so that replies racing with teardown are discarded by receive.
        closed = true;
        discard(result.getAndSet(null));
        Messenger target = remote;
        if (target != null) {
            try {
                // The service handles STOP by killing its own process.
                target.send(Message.obtain(null, GreekSpeechService.STOP));
            } catch (RemoteException ignored) {
            }
        }
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        remote = null;
    }

    /**
     * Does nothing unless the service is currently connected.
     */
    void clearDiagnostics() {
        Messenger target = remote;
        if (target != null) {
            try {
                target.send(Message.obtain(null, GreekSpeechService.CLEAR_DIAGNOSTICS));
            } catch (RemoteException ignored) {
            }
        }
    }
}
