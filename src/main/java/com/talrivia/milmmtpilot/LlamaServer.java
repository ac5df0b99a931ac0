/*
 * Starts a native server executable shipped in the library directory as a child process, waits
 * until it answers health checks over a filesystem Unix socket, and sends it completion requests
 * as hand-written HTTP/1.1 over that socket. ensure has to bring the server up before complete or
 * completeStreaming can connect; prewarm runs ensure on a background thread with its own stop
 * flag. The process, model path, ready flag and prewarm flag are shared under one lock. The socket
 * of the current tracked request is kept in a volatile field so that cancelActive and stop can
 * break a blocked read from another thread.
 */
package com.talrivia.milmmtpilot;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class LlamaServer {
    private final File libDir;
    private final File logFile;
    private final File socketFile;
    private final boolean keepNativeLog;
    /**
     * Guards process, modelPath, ready and prewarming; every method that reads or writes them
     * takes it.
     */
    private final Object lock = new Object();
    private Process process;
    private String modelPath = "";
    private boolean ready;
    /**
     * Stop flag of the running prewarm thread, or null when none runs; stop sets it so that
     * thread's ensure loop ends.
     */
    private AtomicBoolean prewarming;
    /**
     * Written and read without the lock, so volatile makes a socket set by a request thread
     * visible to cancelActive.
     */
    private volatile LocalSocket active;

    LlamaServer(String libDir, File socketDir, File cacheDir, boolean keepNativeLog) {
        this.libDir = new File(libDir);
        // The eight hex characters from a random UUID give each instance its own socket path, so a
        // stale file from another instance is not reused.
        socketFile = new File(socketDir, "llm-" + UUID.randomUUID().toString().substring(0, 8) + ".sock");
        logFile = new File(cacheDir, "server.log");
        this.keepNativeLog = keepNativeLog;
    }

    boolean available() {
        return new File(libDir, "libtranslation_server.so").isFile();
    }
    /**
     * The server counts as ready only for the exact absolute path it was started with; a different
     * model file makes ensure restart it.
     */
    boolean isReady(File model) {
        synchronized (lock) {
            return ready && process != null && process.isAlive()
                    && model.getAbsolutePath().equals(modelPath);
        }
    }

    void ensure(File model, AtomicBoolean stopped) throws Exception {
        Process target;
        synchronized (lock) {
            if (stopped.get() || Thread.currentThread().isInterrupted())
                throw new InterruptedException("Stopped");
            // The lock is reentrant, so calling isReady while holding it is allowed.
            if (isReady(model)) return;
            if (process == null || !process.isAlive()
                    || !model.getAbsolutePath().equals(modelPath)) {
                // Kills any old process and clears state first, so at most one server runs per
                // instance.
                stopLocked();
                // The server creates the socket at this path, and healthy treats the file's
                // existence as a sign of life, so a leftover file must go first.
                if (socketFile.exists() && !socketFile.delete())
                    throw new IOException("Cannot remove old translation socket");
                ArrayList<String> command = new ArrayList<>(Arrays.asList(
                        new File(libDir, "libtranslation_server.so").getAbsolutePath(),
                        "--model", model.getAbsolutePath(), "--host", socketFile.getAbsolutePath(),
                        "--offline", "--ctx-size", "2048", "--batch-size", "128",
                        "--ubatch-size", "128", "--threads", "4", "--device", "none",
                        "--gpu-layers", "0", "--fit", "off", "--no-warmup",
                        "--parallel", "1", "--cache-ram", "0", "--no-webui"));
                ProcessBuilder builder = new ProcessBuilder(command).directory(libDir);
                // Drops inherited variables with these names so they do not reach the child, which
                // then sees only the flags listed above.
                builder.environment().keySet().removeIf(key -> key.startsWith("LLAMA_ARG_")
                        || key.equals("HF_TOKEN") || key.equals("HUGGING_FACE_HUB_TOKEN"));
                builder.environment().put("LD_LIBRARY_PATH", libDir.getAbsolutePath());
                builder.environment().put("GGML_BACKEND_DL_PATH", libDir.getAbsolutePath());
                builder.redirectErrorStream(true).redirectOutput(
                        keepNativeLog ? logFile : new File("/dev/null"));
                process = builder.start();
                // The server gets no input, so its stdin is closed at once.
                process.getOutputStream().close();
                modelPath = model.getAbsolutePath();
            }
            // The process is captured so the wait below can tell whether a later stop or restart
            // replaced it.
            target = process;
        }
        // Polls every 50 ms for up to 120000 ms (two minutes); each health probe may itself take
        // up to 2000 ms.
        long deadline = SystemClock.elapsedRealtime() + 120000L;
        while (!stopped.get()) {
            synchronized (lock) {
                if (process != target || !target.isAlive())
                    throw new IOException("Translation server stopped while loading");
                // Another caller may have marked the same process ready while this one slept.
                if (ready) return;
            }
            if (healthy()) {
                synchronized (lock) {
                    // Re-checked under the lock because stop may have killed or replaced the
                    // process during the unlocked health probe.
                    if (process == target && target.isAlive()) {
                        ready = true;
                        return;
                    }
                }
            }
            if (SystemClock.elapsedRealtime() > deadline) {
                synchronized (lock) {
                    // Kills the process only if it is still the one this call started.
                    if (process == target) stopLocked();
                }
                throw new IOException("Translation server did not become ready");
            }
            Thread.sleep(50L);
        }
        throw new InterruptedException("Stopped");
    }

    void prewarm(File model) {
        // A fresh flag per prewarm lets stop cancel this run without touching a stop flag owned by
        // a caller of ensure.
        AtomicBoolean local = new AtomicBoolean(false);
        synchronized (lock) {
            // Skips the call when a prewarm is already running or the model is already loaded.
            if (prewarming != null || isReady(model)) return;
            prewarming = local;
        }
        Thread thread = new Thread(() -> {
            try {
                ensure(model, local);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                Log.w("SmartTranslator", "Translation prewarm failed", e);
            } finally {
                synchronized (lock) {
                    // Clears the field only if it still holds this run's flag, since stop may have
                    // cleared it and a newer prewarm may have set its own.
                    if (prewarming == local) prewarming = null;
                }
            }
        }, "translation-prewarm");
        thread.setDaemon(true);
        thread.start();
    }

    JSONObject complete(String prompt, String grammar, int predict, AtomicBoolean stopped)
            throws Exception {
        // Temperature 0, a fixed seed and no repeat penalty ask for deterministic output, and
        // prompt caching is turned off.
        JSONObject body = new JSONObject()
                .put("prompt", prompt).put("n_predict", predict)
                .put("temperature", 0).put("seed", 0).put("repeat_penalty", 1)
                .put("cache_prompt", false).put("stream", false);
        if (grammar != null) body.put("grammar", grammar);
        // Tracked with a 180000 ms (three minute) read timeout, so cancelActive can close the
        // socket mid-request.
        Response response = request("POST", "/completion", body.toString(), 180000, true, stopped);
        if (response.status != 200)
            throw new IOException("Translation server error " + response.status);
        return new JSONObject(response.body);
    }

    JSONObject completeStreaming(
            String prompt, int predict, AtomicBoolean stopped, Consumer<String> partial)
            throws Exception {
        JSONObject body = new JSONObject()
                .put("prompt", prompt).put("n_predict", predict)
                .put("temperature", 0).put("seed", 0).put("repeat_penalty", 1)
                .put("cache_prompt", false).put("stream", true);
        LocalSocket socket = new LocalSocket();
        try {
            // Published before the stop check, so a stop that runs after the check still finds
            // this socket and closes it.
            active = socket;
            if (stopped.get()) throw new InterruptedIOException("Stopped");
            socket.connect(new LocalSocketAddress(
                    socketFile.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
            socket.setSoTimeout(180000);
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            String head = "POST /completion HTTP/1.1\r\nHost: localhost\r\n"
                    + "Connection: close\r\nContent-Type: application/json\r\n"
                    + "Content-Length: " + payload.length + "\r\n\r\n";
            OutputStream out = socket.getOutputStream();
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.write(payload);
            out.flush();
            StringBuilder text = new StringBuilder();
            // A one-element array lets the lambda store the final event.
            JSONObject[] last = new JSONObject[1];
            // Events that do not carry stop add their content to the running text, and partial
            // receives the whole text so far. For example, "Hel", "lo" and then a stop event
            // report "Hel" and then "Hello".
            ServerEvents.read(socket.getInputStream(), event -> {
                if (stopped.get()) throw new InterruptedIOException("Stopped");
                try {
                    JSONObject value = new JSONObject(event);
                    if (value.has("error")) throw new IOException("Translation stream returned an error");
                    if (value.optBoolean("stop")) last[0] = value;
                    else {
                        text.append(value.optString("content"));
                        partial.accept(text.toString());
                    }
                } catch (JSONException e) {
                    throw new IOException("Invalid translation stream event", e);
                }
            });
            if (last[0] == null) throw new IOException("Translation stream ended before final result");
            // The final event's content field is replaced with the full joined text.
            return last[0].put("content", text.toString());
        } finally {
            // Clears the field only if no newer request has replaced it.
            if (active == socket) active = null;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    void cancelActive() {
        // Reads the volatile field once, so a concurrent reset to null cannot take effect between
        // the check and the use.
        LocalSocket socket = active;
        if (socket == null) return;
        try {
            // Shutting down both directions before close makes a read blocked in another thread
            // return or fail, and each step ignores its own error so the next step still runs.
            socket.shutdownInput();
        } catch (IOException ignored) {
        }
        try {
            socket.shutdownOutput();
        } catch (IOException ignored) {
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    void stop() {
        synchronized (lock) {
            if (prewarming != null) {
                prewarming.set(true);
                prewarming = null;
            }
            stopLocked();
        }
    }

    private void stopLocked() {
        // Also called under the lock, from ensure before a restart and from stop.
        cancelActive();
        if (process != null) {
            process.destroyForcibly();
            try {
                // Waits for the killed process to exit before clearing state; if interrupted, it
                // restores the thread's interrupt flag.
                process.waitFor();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            process = null;
        }
        ready = false;
        modelPath = "";
        socketFile.delete();
    }
    private boolean healthy() {
        // Before the server has created its socket there is nothing to connect to, so the probe
        // returns false without trying.
        if (!socketFile.exists()) return false;
        try {
            return request("GET", "/health", null, 2000, false).status == 200;
        } catch (IOException ignored) {
            return false;
        }
    }

    private Response request(
            String method, String path, String body, int timeout, boolean track) throws IOException {
        // Uses a flag nobody can set, so an untracked request can only end by timeout, end of
        // stream or error.
        return request(method, path, body, timeout, track, new AtomicBoolean(false));
    }

    private Response request(String method, String path, String body, int timeout, boolean track,
            AtomicBoolean stopped) throws IOException {
        LocalSocket socket = new LocalSocket();
        try {
            if (track) {
                active = socket;
                // The stop flag is checked only after the socket is published, as in
                // completeStreaming.
                if (stopped.get()) throw new InterruptedIOException("Stopped");
            }
            socket.connect(new LocalSocketAddress(
                    socketFile.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
            socket.setSoTimeout(timeout);
            byte[] payload = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // Connection: close lets the loop below treat end of stream as end of response.
            String head = method + " " + path + " HTTP/1.1\r\nHost: localhost\r\n"
                    + "Connection: close\r\n" + (body == null ? "" : "Content-Type: application/json\r\n")
                    + "Content-Length: " + payload.length + "\r\n\r\n";
            OutputStream out = socket.getOutputStream();
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.write(payload);
            out.flush();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Caps the buffered response at 4 << 20 = 4194304 bytes (4 MiB).
                if (raw.size() + read > 4 << 20) throw new IOException("Translation response too large");
                raw.write(buffer, 0, read);
            }
            return parse(raw.toByteArray());
        } finally {
            if (track && active == socket) active = null;
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    // Splits a raw HTTP/1.1 response into status and body, decoding chunked transfer if present.
    private static Response parse(byte[] data) throws IOException {
        int end = -1;
        // Finds the first blank line (CRLF CRLF) that ends the headers; end points at its first
        // CR.
        for (int i = 0; i + 3 < data.length; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') {
                end = i;
                break;
            }
        }
        if (end < 0) throw new IOException("Incomplete translation server response");
        String[] lines = new String(data, 0, end, StandardCharsets.US_ASCII).split("\r\n");
        // For "HTTP/1.1 200 OK" the parts are "HTTP/1.1", "200" and "OK", and status[1] is parsed
        // as the code.
        String[] status = lines[0].split(" ");
        if (status.length < 2) throw new IOException("Invalid translation server response");
        boolean chunked = false;
        for (String line : lines)
            if (line.toLowerCase(Locale.ROOT).startsWith("transfer-encoding:")
                    && line.toLowerCase(Locale.ROOT).contains("chunked")) chunked = true;
        // The body starts after the four separator bytes.
        byte[] bodyBytes = Arrays.copyOfRange(data, end + 4, data.length);
        if (chunked) bodyBytes = dechunk(bodyBytes);
        Response response = new Response();
        response.status = Integer.parseInt(status[1].trim());
        response.body = new String(bodyBytes, StandardCharsets.UTF_8);
        return response;
    }

    /**
     * Decodes "size-in-hex[;ext] CRLF data CRLF" blocks. For "5\r\nhello\r\n0\r\n\r\n", size 5
     * copies "hello", position skips the data and its CRLF, and size 0 ends the decoding. Trailer
     * headers after the zero chunk are ignored.
     */
    private static byte[] dechunk(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int position = 0;
        while (position < data.length) {
            int line = position;
            while (line + 1 < data.length && (data[line] != '\r' || data[line + 1] != '\n')) line++;
            if (line + 1 >= data.length) throw new IOException("Invalid chunked response");
            // The size is hex with any chunk extension after ';' removed; for example "1a;x" gives
            // 26.
            int size = Integer.parseInt(
                    new String(data, position, line - position, StandardCharsets.US_ASCII)
                            .split(";")[0].trim(), 16);
            position = line + 2;
            if (size == 0) return out.toByteArray();
            if (position + size > data.length) throw new IOException("Truncated chunked response");
            out.write(data, position, size);
            position += size + 2;
        }
        return out.toByteArray();
    }

    private static final class Response {
        int status;
        String body = "";
    }
}
