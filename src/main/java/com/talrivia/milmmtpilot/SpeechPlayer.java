/*
 * Plays synthesized speech through MediaPlayer on the calling thread and blocks until the clip
 * finishes. playUnlinked() writes the samples as WAV into a temporary file that it unlinks at
 * once, then hands the open descriptor to playDescriptor(). playDescriptor() prepares the player,
 * takes transient audio focus, starts playback and polls until completion. Focus is requested once
 * and kept across clips until close(). check() runs between steps, so cancellation, lost focus or
 * a muted volume stops playback with an exception.
 */
package com.talrivia.milmmtpilot;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class SpeechPlayer implements AutoCloseable {
    private final Context context;
    private final AtomicBoolean cancelled;
    private final AudioManager manager;
    private final AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
    private final AudioFocusRequest focus;
    /**
     * Set only when a focus request is granted and cleared by close(), so consecutive clips share
     * one focus grant.
     */
    private boolean ownsFocus;
    /**
     * Written by the focus listener on the main thread and read by the playing thread, which is
     * why it is volatile. Once it is set, every later check() fails.
     */
    private volatile boolean lostFocus;
    /**
     * Holds the elapsed-realtime nanoseconds at which the first clip started through this player.
     * Later clips leave it unchanged.
     */
    long firstStart;

    SpeechPlayer(Context context, AtomicBoolean cancelled) {
        this.context = context;
        this.cancelled = cancelled;
        manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes).setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(change -> {
                    // Negative changes are focus losses, including transient and duckable ones.
                    // Gains are ignored.
                    if (change < 0) {
                        lostFocus = true;
                    }
                }, new Handler(Looper.getMainLooper())).build();
    }

    // Stops playback on cancellation, lost audio focus or muted media volume.
    private void check() throws Exception {
        if (cancelled.get() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Stopped");
        }
        if (lostFocus) {
            throw new IOException("Audio focus lost; replay translation");
        }
        if (manager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
                || manager.isStreamMute(AudioManager.STREAM_MUSIC)) {
            throw new IOException("Media volume muted; raise media volume and "
                    + "replay translation");
        }
    }

    void playUnlinked(float[] samples, int sampleRate, Runnable started) throws Exception {
        check();
        File file = File.createTempFile("translation-speech-", ".wav",
                context.getCacheDir());
        // The file is unlinked while its descriptor stays open, so no name
        // remains in the cache directory during playback.
        try (ParcelFileDescriptor held = ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_WRITE)) {
            // The file is deleted before anything is written, so the name is already gone if
            // writing or playback fails.
            if (!file.delete()) {
                throw new IOException("Audio playback temporary file could not be unlinked");
            }
            // Writing through a duplicate lets the stream close its own descriptor while held
            // stays open for playback.
            try (OutputStream output = new BufferedOutputStream(
                    new ParcelFileDescriptor.AutoCloseOutputStream(
                            ParcelFileDescriptor.dup(held.getFileDescriptor())))) {
                SpeechWav.write(output, samples, sampleRate);
            }
            // The length assumes a 44-byte header plus two bytes per sample, so 16,000 samples
            // give 32,044 bytes.
            playDescriptor(held.getFileDescriptor(), 44L + samples.length * 2L,
                    1f, started);
        } finally {
            // Covers failures that happen before the unlink succeeded.
            if (file.exists() && !file.delete()) {
                Log.w("SmartTranslator", "Empty temporary speech file could not be removed");
            }
        }
    }

    void playDescriptor(FileDescriptor descriptor, long length, float speed,
            Runnable started) throws Exception {
        check();
        MediaPlayer player = null;
        try {
            player = new MediaPlayer();
            boolean signaled = false;
            AtomicBoolean completed = new AtomicBoolean(false);
            AtomicReference<String> playerError = new AtomicReference<>();
            player.setAudioAttributes(attributes);
            player.setOnCompletionListener(done -> completed.set(true));
            // Returning true marks the error as handled, so the completion listener is not called
            // and the polling loop reports the error instead.
            player.setOnErrorListener((failed, what, extra) -> {
                playerError.set("Audio playback failed: " + what + "/" + extra);
                return true;
            });
            player.setDataSource(descriptor, 0L, length);
            player.prepare();
            player.setVolume(1f, 1f);
            // Checked again after the slow prepare step, before focus is requested.
            check();
            if (!ownsFocus) {
                ownsFocus = manager.requestAudioFocus(focus)
                        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                if (!ownsFocus) {
                    throw new IOException("Audio focus unavailable; replay translation");
                }
            }
            check();
            if (speed != 1f) {
                player.setPlaybackParams(new PlaybackParams().setSpeed(speed).setPitch(1f));
            }
            player.start();
            // The deadline is the speed-adjusted duration, at least one second, plus ten seconds.
            // A 4,000 ms clip at speed 2 must therefore finish within 12 seconds.
            long limit = SystemClock.elapsedRealtime()
                    + Math.max((long) (player.getDuration() / speed), 1000L) + 10000L;
            while (!completed.get()) {
                check();
                if (playerError.get() != null) {
                    throw new IOException(playerError.get());
                }
                // started runs once, when the playback position first advances.
                if (!signaled && player.getCurrentPosition() > 0) {
                    if (firstStart == 0L) firstStart = SystemClock.elapsedRealtimeNanos();
                    started.run();
                    signaled = true;
                }
                if (SystemClock.elapsedRealtime() > limit) {
                    throw new IOException("Audio playback timed out");
                }
                Thread.sleep(20);
            }
            check();
            if (playerError.get() != null) throw new IOException(playerError.get());
            // A clip that completed before any position was seen still signals started exactly
            // once.
            if (!signaled) {
                if (firstStart == 0L) firstStart = SystemClock.elapsedRealtimeNanos();
                started.run();
            }
        } finally {
            if (player != null) player.release();
        }
    }

    @Override
    public void close() {
        // Focus is abandoned only if this player holds it.
        if (ownsFocus) {
            manager.abandonAudioFocusRequest(focus);
            ownsFocus = false;
        }
    }
}
