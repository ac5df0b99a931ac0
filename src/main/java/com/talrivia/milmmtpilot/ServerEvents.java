/*
 * Reads an HTTP/1.x response from a raw stream and passes the data of each server-sent event to a
 * Handler. The status line and headers are read byte by byte with line() on the same stream, so
 * the body starts right after the blank line that ends them. The body is then framed by Chunks, by
 * Limited for a Content-Length, or read to end of stream. It is counted against LIMIT and decoded
 * as strict UTF-8. Event lines gather in a StringBuilder that dispatch() flushes and clears at
 * each blank line.
 */
package com.talrivia.milmmtpilot;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class ServerEvents {
    /**
     * A 4 MiB cap (4,194,304 bytes) that applies to the Content-Length value, to each chunk size
     * and to the total decoded body bytes.
     */
    private static final int LIMIT = 4 * 1024 * 1024;

    /**
     * Called once per complete event with its data lines joined. An exception thrown here stops
     * reading and propagates out of read().
     */
    interface Handler { void data(String value) throws IOException; }
    private ServerEvents() {}

    static void read(InputStream source, Handler handler) throws IOException {
        String status = line(source, 8192);
        // Only a 200 status passes. "HTTP/1.1 200 OK" and "HTTP/1.0 200" match, while "HTTP/1.1
        // 204 No Content" or an empty stream throws.
        if (status == null || !status.matches("HTTP/1\\.[01] 200(?: .*)?")) {
            throw new IOException("Translation stream response failed");
        }
        InputStream body = source;
        boolean chunked = false;
        boolean eventStream = false;
        long length = -1;
        int headers = 0;
        String line;
        while ((line = line(source, 8192)) != null && !line.isEmpty()) {
            // The running total counts header characters without line endings, and the response is
            // rejected past 65,536.
            if ((headers += line.length()) > 64 * 1024) {
                throw new IOException("Translation headers too large");
            }
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.startsWith("transfer-encoding:")) chunked = lower.contains("chunked");
            if (lower.startsWith("content-type:")) {
                eventStream = lower.contains("text/event-stream");
            }
            if (lower.startsWith("content-length:")) {
                try {
                    length = Long.parseLong(line.substring(line.indexOf(':') + 1).trim());
                } catch (NumberFormatException e) {
                    throw new IOException("Invalid stream length", e);
                }
                if (length < 0 || length > LIMIT) {
                    throw new IOException("Translation response too large");
                }
            }
        }
        // A null line means the stream ended before the blank line that closes the headers.
        if (line == null || !eventStream) {
            throw new IOException("Incomplete translation stream headers");
        }
        // Chunked framing wins when both headers are present. With neither header, the body stays
        // the raw source and is read until it ends.
        if (chunked) body = new Chunks(source);
        else if (length >= 0) body = new Limited(source, length);
        // Counts payload bytes after chunk framing is removed, so the 4 MiB limit also holds when
        // no Content-Length was sent.
        InputStream counted = new FilterInputStream(body) {
            int read;
            private void add(int count) throws IOException {
                if (count > 0 && (read += count) > LIMIT) {
                    throw new IOException("Translation response too large");
                }
            }
            @Override public int read() throws IOException {
                int value = super.read();
                if (value >= 0) add(1);
                return value;
            }
            @Override public int read(byte[] buffer, int offset, int count) throws IOException {
                int n = super.read(buffer, offset, count);
                add(n);
                return n;
            }
        };
        // REPORT makes invalid UTF-8 throw a CharacterCodingException instead of being replaced.
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                counted, StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)));
        StringBuilder event = new StringBuilder();
        String current;
        while ((current = reader.readLine()) != null) {
            // A blank line ends an event. Lines other than "data:" lines, such as "event:" or
            // comments, are ignored.
            if (current.isEmpty()) dispatch(event, handler);
            else if (current.startsWith("data:")) {
                if (event.length() > 0) event.append('\n');
                // One space after the colon is dropped, so "data: hi" and "data:hi" both give
                // "hi".
                int offset = current.length() > 5 && current.charAt(5) == ' ' ? 6 : 5;
                event.append(current.substring(offset));
            }
        }
        // Flushes a last event when the stream ends without a trailing blank line.
        dispatch(event, handler);
    }

    private static void dispatch(StringBuilder event, Handler handler) throws IOException {
        if (event.length() == 0) return;
        String data = event.toString();
        event.setLength(0);
        // The "[DONE]" sentinel is dropped rather than passed on, and reading still continues to
        // the end of the body.
        if (!data.equals("[DONE]")) handler.data(data);
    }

    /**
     * Reads one LF-terminated line as US-ASCII and drops a trailing CR. It accepts up to maximum
     * bytes, and one more byte throws. It returns null only when the stream ends before any byte,
     * and a final unterminated line is still returned.
     */
    private static String line(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int value;
        while ((value = input.read()) != -1 && value != '\n') {
            if (out.size() >= maximum) throw new IOException("HTTP line too large");
            out.write(value);
        }
        if (value < 0 && out.size() == 0) return null;
        byte[] bytes = out.toByteArray();
        int end = bytes.length;
        if (end > 0 && bytes[end - 1] == '\r') end--;
        return new String(bytes, 0, end, StandardCharsets.US_ASCII);
    }

    /**
     * Decodes chunked transfer encoding. left holds the bytes remaining in the current chunk.
     * first skips the CRLF check before the first size line. done latches after the zero-size
     * chunk, so later reads return -1.
     */
    private static final class Chunks extends FilterInputStream {
        int left;
        boolean first = true;
        boolean done;
        Chunks(InputStream input) { super(input); }
        private boolean next() throws IOException {
            if (done) return false;
            if (left > 0) return true;
            // Every chunk after the first must be preceded by the CRLF that ends the previous
            // chunk's data.
            if (!first && (in.read() != '\r' || in.read() != '\n')) {
                throw new IOException("Invalid chunk delimiter");
            }
            first = false;
            String header = line(in, 1024);
            if (header == null) throw new EOFException("Missing stream chunk");
            try {
                // Extensions after ';' are ignored and the size is hex, so "1a;x=y" gives 26
                // bytes.
                left = Integer.parseInt(header.split(";", 2)[0].trim(), 16);
            } catch (NumberFormatException e) {
                throw new IOException("Invalid stream chunk length", e);
            }
            if (left < 0 || left > LIMIT) throw new IOException("Stream chunk too large");
            if (left == 0) {
                int trailers = 0;
                String trailer;
                // Trailer lines after the zero chunk are discarded up to the blank line, under the
                // same 64 KiB total cap as the headers.
                while ((trailer = line(in, 8192)) != null && !trailer.isEmpty()) {
                    if ((trailers += trailer.length()) > 64 * 1024) {
                        throw new IOException("Stream trailer too large");
                    }
                }
                if (trailer == null) throw new EOFException("Incomplete stream trailer");
                done = true;
                return false;
            }
            return true;
        }
        @Override public int read() throws IOException {
            if (!next()) return -1;
            int value = super.read();
            if (value < 0) throw new EOFException("Incomplete stream chunk");
            left--;
            return value;
        }
        @Override public int read(byte[] buffer, int offset, int count) throws IOException {
            if (count == 0) return 0;
            if (!next()) return -1;
            int n = super.read(buffer, offset, Math.min(left, count));
            if (n < 0) throw new EOFException("Incomplete stream chunk");
            left -= n;
            return n;
        }
    }

    /**
     * Exposes exactly left bytes and then returns -1. An early end of input throws EOFException
     * instead of returning a short body.
     */
    private static final class Limited extends FilterInputStream {
        long left;
        Limited(InputStream input, long left) { super(input); this.left = left; }
        @Override public int read() throws IOException {
            if (left == 0) return -1;
            int value = super.read();
            if (value < 0) throw new EOFException("Incomplete stream body");
            left--;
            return value;
        }
        @Override public int read(byte[] buffer, int offset, int count) throws IOException {
            if (count == 0) return 0;
            if (left == 0) return -1;
            int n = super.read(buffer, offset, (int) Math.min(left, count));
            if (n < 0) throw new EOFException("Incomplete stream body");
            left -= n;
            return n;
        }
    }
}
