/*
 * Wraps a native offline Greek speech recognizer behind a handle that the constructor loads and
 * close frees. transcribe passes audio samples to the native decoder, reads its UTF-8 bytes and
 * runs them through TextTools.forModel and GreekTimeText.format. A zero handle marks the
 * recognizer as closed, so transcribe then fails and a second close does nothing.
 */
package com.talrivia.milmmtpilot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

final class GreekRecognizer implements AutoCloseable {
    /**
     * Opaque native handle; 0 means not loaded or already freed.
     */
    private long handle;

    GreekRecognizer(String directory) throws IOException {
        // A missing or unloadable library surfaces as an IOException that keeps the cause.
        try { System.loadLibrary("greek_stt"); }
        catch (LinkageError error) {
            throw new IOException("Offline Greek speech runtime unavailable; reinstall this Greek app",
                    error);
        }
        handle=nativeLoad(directory);
        if (handle==0) throw new IOException("Cannot load offline Greek recognizer");
    }

    String transcribe(float[] input,AtomicBoolean cancelled)
            throws IOException, InterruptedException {
        if (handle==0) throw new IOException("Greek recognizer is closed");
        if (cancelled.get()) throw new InterruptedException("Stopped");
        // Uses at most four decoder threads, and fewer on devices with fewer processors.
        int threads=Math.min(4,Runtime.getRuntime().availableProcessors());
        byte[] output=nativeDecode(handle,input,threads,cancelled);
        // The native call gets the same flag; a stop raised during decoding discards its output.
        if (cancelled.get()) throw new InterruptedException("Stopped");
        return GreekTimeText.format(TextTools.forModel("Greek",
                new String(output,StandardCharsets.UTF_8)).trim());
    }

    @Override public void close() {
        if (handle!=0) {
            nativeFree(handle);
            handle=0;
        }
    }

    private static native long nativeLoad(String directory) throws IOException;
    private static native byte[] nativeDecode(long handle,float[] input,int threads,
                                              AtomicBoolean cancelled) throws IOException;
    private static native void nativeFree(long handle);
}
