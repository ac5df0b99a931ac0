/*
 * Serves synthesis requests on the main looper. STOP kills this process, CLEAR_DIAGNOSTICS clears
 * diagnostics, and SYNTHESIZE is queued on a single worker thread, so requests run one at a time
 * in arrival order. The worker synthesizes text with VoiceEngine, writes WAV into a cache file
 * that is unlinked right after opening, and replies with a RESULT Bundle. The Bundle carries a
 * duplicated descriptor with byte, frame, rate and timing fields, or an error string. Leftover
 * temporary files are removed at creation, and on destroy the models are released after queued
 * work.
 */
package com.talrivia.milmmtpilot;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;

import com.k2fsa.sherpa.onnx.GeneratedAudio;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GreekSpeechService extends Service {
    /**
     * Message codes shared with GreekSpeechClient; RESULT flows back to the client.
     */
    static final int SYNTHESIZE = 1;
    static final int RESULT = 2;
    static final int STOP = 3;
    static final int CLEAR_DIAGNOSTICS = 4;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final Messenger incoming = new Messenger(new Handler(Looper.getMainLooper(), message -> {
        if (message.what == STOP) {
            // No reply is sent, so queued requests get no RESULT; the client sees the disconnect
            // instead.
            android.os.Process.killProcess(android.os.Process.myPid());
            return true;
        }
        if (message.what == CLEAR_DIAGNOSTICS) {
            RuntimeDiagnostics.clear(this); return true;
        }
        if (message.what != SYNTHESIZE) return false;
        Messenger replyTo = message.replyTo;
        Bundle data = message.getData();
        // data and replyTo are read here because the Message is recycled once the handler returns.
        worker.execute(() -> generate(data, replyTo));
        return true;
    }));
    private VoiceEngine voice;

    @Override
    public void onCreate() {
        super.onCreate();
        voice = new VoiceEngine(this, cancelled);
        // Removes greek-worker files left behind when a process died between creating and
        // unlinking them.
        deleteLeftoverAudio();
    }

    private void deleteLeftoverAudio() {
        File[] files = getCacheDir().listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile() && file.getName().startsWith("greek-worker-")
                    && file.getName().endsWith(".wav")) file.delete();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return incoming.getBinder();
    }

    private void generate(Bundle request, Messenger replyTo) {
        Bundle response = new Bundle();
        // Echoed so the client can match the reply to its current request.
        response.putLong("request_id", request.getLong("request_id"));
        File temporary = null;
        ParcelFileDescriptor descriptor = null;
        try {
            String text = request.getString("text", "");
            if (text.isEmpty() || text.length() > 4096) throw new IOException("Invalid speech input");
            RuntimeDiagnostics.stage(this, "Greek voice synthesis (separate process)");
            long start = SystemClock.elapsedRealtimeNanos();
            GeneratedAudio generated = voice.synthesize(text, "Greek", false);
            temporary = File.createTempFile("greek-worker-", ".wav", getCacheDir());
            ParcelFileDescriptor file = ParcelFileDescriptor.open(
                    temporary, ParcelFileDescriptor.MODE_READ_WRITE);
            // Once unlinked, the file lives on only through the open descriptor, so its data is
            // freed when the last descriptor closes.
            if (!temporary.delete()) {
                file.close();
                throw new IOException("Cannot unlink temporary speech audio");
            }
            try (OutputStream output =
                         new ParcelFileDescriptor.AutoCloseOutputStream(file)) {
                SpeechWav.write(output, generated.getSamples(), generated.getSampleRate());
                output.flush();
                // Duplicate before the stream closes the original descriptor.
                descriptor = ParcelFileDescriptor.dup(file.getFileDescriptor());
            }
            response.putParcelable("audio", descriptor);
            // For example, 22050 samples give 22050 × 2 + 44 = 44144 bytes.
            response.putLong("bytes", generated.getSamples().length * 2L + 44);
            response.putInt("rate", generated.getSampleRate());
            response.putInt("frames", generated.getSamples().length);
            response.putDouble("compute_seconds",
                    (SystemClock.elapsedRealtimeNanos() - start) / 1_000_000_000.0);
        } catch (Exception | LinkageError | OutOfMemoryError error) {
            RuntimeDiagnostics.error(this, error);
            response.putString("error", error.getClass().getSimpleName() + ": " + error.getMessage());
            // The file path is carried alongside the error text so the client can throw
            // ModelIntegrityException with it.
            if (error instanceof ModelIntegrityException) {
                response.putString(
                        "model_integrity_file",
                        ((ModelIntegrityException) error).file.getAbsolutePath());
            }
            // Covers failures that happen before the unlink succeeded.
            if (temporary != null) temporary.delete();
        }
        Message reply = Message.obtain(null, RESULT);
        reply.setData(response);
        try {
            replyTo.send(reply);
        } catch (RemoteException ignored) {
            if (temporary != null) temporary.delete();
        } finally {
            // Closes this process's copy whether or not the send succeeded.
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        cancelled.set(true);
        // Queued behind any pending syntheses on the single worker. shutdown then lets queued
        // tasks finish while refusing new ones.
        worker.execute(voice::closeCachedModels);
        worker.shutdown();
        super.onDestroy();
    }
}
