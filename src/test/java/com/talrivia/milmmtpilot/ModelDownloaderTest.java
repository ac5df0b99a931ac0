/*
 * Tests ModelDownloader against a JDK HttpServer on a loopback port. Its handler, answer, picks a
 * reply from the request path and either honours or distorts the Range header. One test shows that
 * a 200 reply replaces stale partial bytes and that a clipped 206 reply is continued with further
 * requests. The other shows that a shifted, short or long 206 reply ends in an IOException whose
 * cause carries a fixed message. Every entry uses the same 20-byte BODY and its SHA-256, so only
 * the served bytes decide the outcome.
 */
package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ModelDownloaderTest {
    private static final byte[] BODY = "0123456789abcdefghij".getBytes(StandardCharsets.US_ASCII);
    private HttpServer server;
    private String base;

    @Before public void serve() throws IOException {
        // Port 0 lets the system pick a free port, which is read back to build base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool serves the three parallel downloads of faultyRangeAnswersFail at the same
        // time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ModelDownloaderTest::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After public void stop() {
        server.stop(0);
    }

    /** The path names the answer: "whole" ignores Range, the others answer 206 with a fault. */
    private static void answer(HttpExchange exchange) throws IOException {
        String mode = exchange.getRequestURI().getPath().substring(1);
        // A missing header becomes the text "null", which fails the pattern, so the whole body
        // 0..19 is served.
        Matcher range = Pattern.compile("bytes=([0-9]+)-([0-9]*)")
                .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        int first = 0, last = BODY.length - 1;
        if (range.matches()) {
            first = Integer.parseInt(range.group(1));
            // An open range such as "bytes=5-" keeps last at 19.
            if (!range.group(2).isEmpty()) last = Integer.parseInt(range.group(2));
        }
        if (mode.equals("whole")) {
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
            return;
        }
        // Caps each reply at three bytes: for bytes=5-19 it serves 5..7, so the downloader must
        // request the rest again.
        if (mode.equals("small")) last = Math.min(last, first + 2);
        exchange.getResponseHeaders().set("Content-Range", "bytes "
                + (mode.equals("range") ? first + 1 : first) + "-" + last + "/" + BODY.length);
        // Length 0 sends the body chunked, so a short or long body is not caught by HTTP itself.
        exchange.sendResponseHeaders(206, 0);
        // "short" sends one byte fewer than the stated range. "long" sends the full range and then
        // one extra '!'.
        int count = last - first + (mode.equals("short") ? 0 : 1);
        exchange.getResponseBody().write(BODY, first, count);
        if (mode.equals("long")) exchange.getResponseBody().write('!');
        exchange.close();
    }

    private static ModelDownloader.Entry entry(String path, List<String> urls) throws Exception {
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(BODY));
        return new ModelDownloader.Entry(path, BODY.length, sha, urls);
    }

    @Test public void fullAnswerRewritesPartialAndShortRangesContinue() throws Exception {
        File root = Files.createTempDirectory("models").toFile();
        // "whole" has no URLs of its own, so it comes from the base URL with a Range for the rest.
        Files.write(new File(root, "whole.download").toPath(), "XXXXX".getBytes());
        ModelDownloader downloader = new ModelDownloader(root,
                List.of(entry("whole", List.of()), entry("small", List.of(base + "small"))),
                List.of(base));
        // 20 + 20 - 5 = 35, because the five partial bytes of "whole" count as already held.
        assertEquals(2 * BODY.length - 5, downloader.remainingBytes());

        assertEquals(List.of("whole", "small"),
                new ArrayList<>(downloader.download(new AtomicBoolean(), (a, b, c) -> { })));
        for (String name : new String[] {"whole", "small"}) {
            assertArrayEquals(BODY, Files.readAllBytes(new File(root, name).toPath()));
            assertFalse(new File(root, name + ".download").exists());
        }
        assertTrue(downloader.allPresent());
    }

    @Test public void faultyRangeAnswersFail() throws Exception {
        String[][] cases = {{"range", "Unexpected download range"},
                {"short", "Download incomplete"},
                {"long", "Downloaded file is larger than expected"}};
        // Each case retries for about 6 s, so the cases run side by side.
        ExecutorService pool = Executors.newFixedThreadPool(cases.length);
        List<Future<String>> results = new ArrayList<>();
        List<File> roots = new ArrayList<>();
        for (String[] item : cases) {
            File root = Files.createTempDirectory("models").toFile();
            roots.add(root);
            ModelDownloader downloader = new ModelDownloader(root,
                    List.of(entry("m.bin", List.of(base + item[0]))), List.of(base));
            results.add(pool.submit(() -> {
                try {
                    downloader.download(new AtomicBoolean(), (a, b, c) -> { });
                    return "ok";
                } catch (IOException failure) {
                    // The message sits on the cause, so download wraps the failure in another
                    // IOException.
                    return failure.getCause().getMessage();
                }
            }));
        }
        for (int i = 0; i < cases.length; i++) {
            assertEquals(cases[i][1], results.get(i).get());
            assertFalse(new File(roots.get(i), "m.bin").exists());
            // A failed case may keep its partial file, but it never holds more than BODY.length
            // bytes.
            assertTrue(new File(roots.get(i), "m.bin.download").length() <= BODY.length);
        }
        pool.shutdown();
    }
}
