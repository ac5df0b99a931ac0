/*
 * Feeds raw HTTP responses as bytes into ServerEvents.read and collects the data of each
 * server-sent event through a callback. The cases cover chunked transfer coding, Content-Length
 * framing and bodies that run to end of stream. They also cover the errors raised for a bad
 * status, the wrong content type, size caps, broken chunk framing, truncation and invalid UTF-8.
 */
package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ServerEventsTest {
    /**
     * This header block has no terminating blank line, so each test appends its own framing
     * headers and the final CRLF.
     */
    private static final String OK = "HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\n";

    private static List<String> events(byte[] raw) throws IOException {
        List<String> events = new ArrayList<>();
        ServerEvents.read(new ByteArrayInputStream(raw), events::add);
        return events;
    }

    private static List<String> events(String raw) throws IOException {
        return events(raw.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void chunkedEventsJoinDataLinesAndDropDone() throws IOException {
        String body = "event: x\ndata: a\ndata:b\n\ndata: [DONE]\n\n";
        // The body is sent as a 5-byte chunk carrying an extension, then a chunk whose size is
        // written in hex. The chunked coding wins over the conflicting Content-Length, and the
        // trailer and bytes after the zero chunk are skipped. The two data lines join with a
        // newline, and the [DONE] event is dropped.
        String raw = OK + "Transfer-Encoding: chunked\r\nContent-Length: 3\r\n\r\n"
                + "5;ext=1\r\n" + body.substring(0, 5) + "\r\n"
                + Integer.toHexString(body.length() - 5) + "\r\n" + body.substring(5) + "\r\n"
                + "0\r\nTrailer: t\r\n\r\nignored";
        assertEquals(Arrays.asList("a\nb"), events(raw));
    }

    @Test
    public void contentLengthStopsTheBodyAndALastEventIsFlushed() throws IOException {
        String body = "data: one\n\ndata: two";
        // Content-Length ends the body right after "data: two". That unterminated event is still
        // emitted, and the third event beyond the length is never read.
        String raw = OK + "Content-Length: " + body.length() + "\r\n\r\n" + body + "\n\ndata: three\n\n";
        assertEquals(Arrays.asList("one", "two"), events(raw));
    }

    @Test
    public void withoutLengthTheBodyRunsToTheEndOfStream() throws IOException {
        // With no length header the body runs to end of stream; CRLF line endings and Persian text
        // both decode.
        assertEquals(Arrays.asList("ای", "b"), events(OK + "\r\ndata: ای\r\n\r\ndata: b\n\n"));
    }

    @Test
    public void badResponsesThrow() {
        // A non-200 status and an empty stream share one message. A JSON content type and headers
        // cut off before the blank line share another. 4194305 is one byte over 4 << 20, chunk
        // size 0x400001 exceeds the chunk cap, and a chunk declared as 1 byte but followed by two
        // breaks the delimiter check.
        assertFails("Translation stream response failed", "HTTP/1.1 500 Error\r\n\r\n");
        assertFails("Translation stream response failed", "");
        assertFails("Incomplete translation stream headers",
                "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n\r\ndata: a\n\n");
        assertFails("Incomplete translation stream headers", OK);
        assertFails("Translation response too large", OK + "Content-Length: 4194305\r\n\r\n");
        assertFails("Stream chunk too large", OK + "Transfer-Encoding: chunked\r\n\r\n400001\r\n");
        assertFails("Invalid chunk delimiter",
                OK + "Transfer-Encoding: chunked\r\n\r\n1\r\nab\r\n0\r\n\r\n");
        // A declared length or chunk size longer than the bytes supplied ends in EOFException
        // instead of a message.
        assertThrows(EOFException.class, () -> events(OK + "Content-Length: 20\r\n\r\ndata: a\n\n"));
        assertThrows(EOFException.class,
                () -> events(OK + "Transfer-Encoding: chunked\r\n\r\n9\r\ndata: a"));
    }

    @Test
    public void unframedBodiesAreCappedAndMustBeUtf8() {
        byte[] head = (OK + "\r\n").getBytes(StandardCharsets.US_ASCII);
        // The headers have no length, and 4 << 20 = 4194304 filler bytes plus one follow them, so
        // the size cap must also apply to unframed bodies.
        byte[] large = Arrays.copyOf(head, head.length + (4 << 20) + 1);
        Arrays.fill(large, head.length, large.length, (byte) ':');
        IOException error = assertThrows(IOException.class, () -> events(large));
        assertEquals("Translation response too large", error.getMessage());

        byte[] invalid = Arrays.copyOf(head, head.length + 9);
        // 0xc3 opens a two-byte UTF-8 sequence, but '(' is not a continuation byte, so decoding
        // must throw instead of substituting a replacement character.
        System.arraycopy(new byte[] {'d', 'a', 't', 'a', ':', (byte) 0xc3, '(', '\n', '\n'}, 0,
                invalid, head.length, 9);
        assertThrows(CharacterCodingException.class, () -> events(invalid));
    }

    private static void assertFails(String message, String raw) {
        assertEquals(message, assertThrows(IOException.class, () -> events(raw)).getMessage());
    }
}
