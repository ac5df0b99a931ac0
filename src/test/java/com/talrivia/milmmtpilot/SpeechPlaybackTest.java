package com.talrivia.milmmtpilot;

import android.media.AudioManager;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.io.*;

@RunWith(RobolectricTestRunner.class)
public class SpeechPlaybackTest {
    @Test
    public void probe() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        AudioManager m = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        System.out.println("VOL " + m.getStreamVolume(AudioManager.STREAM_MUSIC) + " max " + m.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + " mute " + m.isStreamMute(AudioManager.STREAM_MUSIC));
        File f = File.createTempFile("xyz", ".wav", c.getCacheDir());
        ParcelFileDescriptor held = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE);
        f.delete();
        try (OutputStream o = new ParcelFileDescriptor.AutoCloseOutputStream(ParcelFileDescriptor.dup(held.getFileDescriptor()))) { o.write(new byte[100]); }
        System.out.println("HELD size " + new FileInputStream(held.getFileDescriptor()).getChannel().size());
        System.out.println("LOOPER " + android.os.Looper.getMainLooper().getThread() + " " + Thread.currentThread());
    }
}
