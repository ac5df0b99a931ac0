/*
 * Stands in for the phone's speaker, media volume and microphone under Robolectric, for the tests
 * and the launcher alike. install() raises the media volume and lets MediaPlayer play each WAV clip
 * for the duration its header gives; microphone() makes AudioRecord hear a WAV file, then silence.
 * run() keeps the device clock at wall-clock pace on the main thread while work runs elsewhere, so
 * clips finish as they would on a phone. Two shadows do the operating system's part that playback
 * relies on: SharedDescriptor gives dup() a second descriptor on the same open file (Robolectric
 * copies the file instead), and ProcessMessenger hands the receiver of a Messenger message its own
 * descriptors, as a binder call from the ":speech" process does.
 */
package com.talrivia.milmmtpilot;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMessenger;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public final class DeviceAudio {
    private static final int MICROPHONE_RATE = 16_000;

    /** Sample count of each clip that played to its end, in play order. */
    public static final List<Integer> played = new CopyOnWriteArrayList<>();

    private DeviceAudio() {}

    /** Call inside the Robolectric sandbox before anything plays. */
    public static void install() {
        AudioManager audio = audio();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC,
                audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        played.clear();
        DataSource.setFileDescriptorTransform(DeviceAudio::clip);
    }

    public static void mute() {
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }

    private static AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Reads the 16-bit mono WAV header at offset (sample rate at byte 24, data size at byte 40)
     * and gives the player a clip of that length, which is recorded in played when it ends.
     */
    private static String clip(FileDescriptor descriptor, long offset) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        try (RandomAccessFile file = new RandomAccessFile(path(descriptor), "r")) {
            file.seek(offset);
            file.readFully(header.array());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        int rate = header.getInt(24);
        int frames = header.getInt(40) / 2;
        String key = "pcm16 mono " + frames + " frames at " + rate + " Hz";
        ShadowMediaPlayer.MediaInfo info =
                new ShadowMediaPlayer.MediaInfo((int) (frames * 1000L / rate), 0);
        info.scheduleEventAtOffset(info.duration, (player, shadow) -> played.add(frames));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), info);
        return key;
    }

    /** Linux names every open descriptor of the process under /proc/self/fd. */
    private static String path(FileDescriptor descriptor) {
        return "/proc/self/fd/" + (int) ReflectionHelpers.getField(descriptor, "fd");
    }

    /**
     * AudioRecord reads the WAV's samples (16 kHz mono 16-bit) once, then silence, each read
     * taking as long as the audio it returns.
     */
    public static void microphone(File wav) throws IOException {
        byte[] bytes = Files.readAllBytes(wav.toPath());
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0, rate = 0, bits = 0, at = 12;
        ShortBuffer samples = null;
        while (samples == null && at + 8 <= bytes.length) {
            String chunk = new String(bytes, at, 4, StandardCharsets.US_ASCII);
            int size = buffer.getInt(at + 4);
            if (chunk.equals("fmt ")) {
                channels = buffer.getShort(at + 10);
                rate = buffer.getInt(at + 12);
                bits = buffer.getShort(at + 22);
            } else if (chunk.equals("data")) {
                int length = Math.min(size, bytes.length - at - 8) / 2 * 2;
                samples = ByteBuffer.wrap(bytes, at + 8, length).slice()
                        .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            }
            at += 8 + size + (size & 1);
        }
        if (samples == null || channels != 1 || rate != MICROPHONE_RATE || bits != 16) {
            throw new IOException("Microphone WAV must be 16 kHz mono 16-bit: " + wav);
        }
        ShortBuffer speech = samples;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                int heard = Math.min(size, speech.remaining());
                speech.get(data, offset, heard);
                Arrays.fill(data, offset + heard, offset + size, (short) 0);
                try {
                    Thread.sleep(size * 1000L / MICROPHONE_RATE);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /**
     * Runs work on a worker thread while this (main) thread runs the main looper and advances the
     * device clock with the wall clock, as a phone's main thread would; returns or rethrows the
     * work's outcome.
     */
    public static <T> T run(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task, "device-worker").start();
        Device.waitFor(task::isDone, 600_000);
        try {
            return task.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
            throw e;
        }
    }

    /** The kernel's dup(): the copy writes to and reads from the same file, even an unlinked one. */
    @Implements(ParcelFileDescriptor.class)
    public static class SharedDescriptor extends ShadowParcelFileDescriptor {
        @Implementation
        protected static ParcelFileDescriptor dup(FileDescriptor original) throws IOException {
            return ParcelFileDescriptor.open(new File(path(original)),
                    ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /**
     * A message to another process: the receiver gets its own copy of the message and of each
     * descriptor in its data, so the sender may close its descriptors once sent.
     */
    @Implements(Messenger.class)
    public static class ProcessMessenger extends ShadowMessenger {
        @RealObject
        private Messenger real;

        @Implementation
        @Override
        protected void send(Message message) throws RemoteException {
            Message copy = Message.obtain(message);
            Bundle data = copy.peekData();
            if (data != null) {
                for (String key : data.keySet()) {
                    Object value = data.get(key);
                    if (value instanceof ParcelFileDescriptor) {
                        try {
                            data.putParcelable(key, ParcelFileDescriptor.dup(
                                    ((ParcelFileDescriptor) value).getFileDescriptor()));
                        } catch (IOException e) {
                            throw new RemoteException(e.getMessage());
                        }
                    }
                }
            }
            reflector(MessengerReflector.class, real).send(copy);
        }
    }

    @ForType(Messenger.class)
    public interface MessengerReflector {
        @Direct
        void send(Message message) throws RemoteException;
    }
}
