/*
 * Drives GreekSpeechService through its Messenger binding and GreekSpeechClient on top of it.
 * setUp prepares the device and models, then creates the service and keeps its binder. synthesize
 * sends one request and waits for the RESULT reply on the main looper. The tests check the WAV
 * reply's header, sizes and cache use, the error reply for empty text, and that the client speaks
 * each sentence as its own part.
 */
package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GreekSpeechServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private IBinder binder;

    @Before
    public void setUp() throws Exception {
        // The device and its models are prepared before the service is created and bound.
        Device.start();
        Device.installModels();
        binder = Robolectric.buildService(GreekSpeechService.class).create().get()
                .onBind(new Intent(app, GreekSpeechService.class));
    }

    /**
     * The reply handler stores only RESULT messages, and the wait polls every 20 ms until one
     * arrives, so a missing reply makes the test hang rather than fail.
     */
    private Bundle synthesize(long id, String text) throws Exception {
        AtomicReference<Bundle> reply = new AtomicReference<>();
        Message request = Message.obtain(null, GreekSpeechService.SYNTHESIZE);
        request.getData().putLong("request_id", id);
        request.getData().putString("text", text);
        request.replyTo = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            if (message.what == GreekSpeechService.RESULT) reply.set(message.getData());
            return true;
        }));
        new Messenger(binder).send(request);
        return DeviceAudio.run(() -> {
            while (reply.get() == null) Thread.sleep(20);
            return reply.get();
        });
    }

    @Test
    public void synthesizeRepliesWithUnlinkedWav() throws Exception {
        Bundle result = synthesize(7, "Καλημέρα σας.");
        // The request id comes back unchanged so replies can be matched to requests.
        assertEquals(7, result.getLong("request_id"));
        int frames = result.getInt("frames");
        assertTrue(frames > 0);
        // A 44-byte header plus two bytes per frame, e.g. 1000 frames give 2044 bytes.
        assertEquals(44L + frames * 2L, result.getLong("bytes"));
        byte[] header = new byte[44];
        try (ParcelFileDescriptor audio = result.getParcelable("audio");
             DataInputStream wav = new DataInputStream(
                     new FileInputStream(audio.getFileDescriptor()))) {
            wav.readFully(header);
            // Everything after the header is sample data, with no trailing chunk.
            assertEquals(frames * 2, wav.readAllBytes().length);
        }
        ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(header, 0, 4, "US-ASCII"));
        // Offsets 24 and 40 of the standard 44-byte header hold the sample rate and data size.
        assertEquals(result.getInt("rate"), fields.getInt(24));
        assertEquals(frames * 2, fields.getInt(40));
        // The cache directory is empty even though the descriptor is still readable, so the WAV
        // file was removed once opened.
        assertEquals(0, app.getCacheDir().list().length);

        Bundle empty = synthesize(8, "");
        assertEquals(8, empty.getLong("request_id"));
        // Empty text yields an error string naming the exception type instead of audio.
        assertEquals("IOException: Invalid speech input", empty.getString("error"));
        assertFalse(empty.containsKey("audio"));
    }

    @Test
    public void clientSpeaksEachSentenceAsOnePart() throws Exception {
        GreekSpeechClient client = new GreekSpeechClient(app, new AtomicBoolean());
        JSONObject report = DeviceAudio.run(
                () -> client.speak("Καλημέρα σας. Τι κάνετε;", () -> {}));
        // Two sentences give two prosody parts and two playbacks.
        assertEquals(2, report.getInt("prosody_parts"));
        assertEquals(2, DeviceAudio.played.size());
    }
}
