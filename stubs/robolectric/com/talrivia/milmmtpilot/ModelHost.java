/*
 * Stands in for the public model host named in src/main/assets/download-models.json: HTTPS on
 * 127.0.0.1:47443 serving the files under stubs/models/ (relative to the working directory),
 * with single byte-range requests (206 + Content-Range, 416 past the end). Its self-signed
 * certificate is made at start with keytool and becomes the only one this JVM's
 * HttpsURLConnection trusts.
 */
package com.talrivia.milmmtpilot;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Only one instance exists per JVM, made by start(); code in this package can set corrupt and hold
 * and read requests while downloads run, and the collections are concurrent because the server's
 * threads touch them too.
 */
final class ModelHost {
    /**
     * Only a single range "bytes=N-" or "bytes=N-M" matches, so a suffix range such as
     * "bytes=-500" or a list of ranges gets 416.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]+)-([0-9]*)");
    private static ModelHost host;

    /** Paths (as in the URL, without the leading '/') served with one byte flipped. */
    final Set<String> corrupt = ConcurrentHashMap.newKeySet();
    /** Each request as "path Range-header" ("path null" without a Range). */
    final Queue<String> requests = new ConcurrentLinkedQueue<>();
    /** A request for this path pauses for a second after the first half of its body. */
    volatile String hold;

    /**
     * Synchronized lazy creation makes the server bind port 47443 only once; a second instance
     * would fail to bind the port already in use.
     */
    static synchronized ModelHost start() throws Exception {
        if (host == null) host = new ModelHost();
        return host;
    }

    private ModelHost() throws Exception {
        char[] password = "model-host".toCharArray();
        // The empty temp file is deleted at once so keytool writes a fresh keystore at that path
        // instead of finding an empty file there.
        File store = File.createTempFile("model-host", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "7",
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(password)).redirectErrorStream(true).start();
        // The merged output is drained before waitFor so keytool cannot block on a full pipe.
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(store)) {
            keys.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        X509Certificate certificate = (X509Certificate) keys.getCertificate("host");
        // Under Robolectric "TLS" is Conscrypt's; the JDK's TLS fails while Conscrypt is installed.
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Client certificates are not checked; a server is accepted only when its leaf certificate
        // equals the one just generated.
        ssl.init(keyManagers.getKeyManagers(), new TrustManager[] {new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) { }

            @Override public void checkServerTrusted(X509Certificate[] chain, String type)
                    throws CertificateException {
                if (!chain[0].equals(certificate)) throw new CertificateException("Untrusted host");
            }

            @Override public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[] {certificate};
            }
        }}, null);

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 47443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Daemon threads keep the server from holding the JVM open, and the cached pool serves
        // requests in parallel, so a held request does not stall other downloads.
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "model-host");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::serve);
        server.start();
        // Every HttpsURLConnection made after this uses this context and trusts only this host.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().substring(1);
            String range = exchange.getRequestHeaders().getFirst("Range");
            // The request is recorded before any check, so requests answered with 404 or 416
            // appear too.
            requests.add(path + " " + range);
            File file = new File("stubs/models", path);
            // A path containing ".." is refused so it cannot reach files outside stubs/models.
            if (path.contains("..") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            // Only the lowest bit of the middle byte changes; for a 10-byte file that is byte 5.
            if (corrupt.contains(path)) body[body.length / 2] ^= 1;
            // With no Range the whole body goes out as 200. For a 1000-byte body, "bytes=900-"
            // gives 900-999 as 206, "bytes=900-5000" clamps last to 999, and "bytes=1000-" has
            // first > last and gets 416.
            int first = 0, last = body.length - 1, code = 200;
            if (range != null) {
                Matcher match = RANGE.matcher(range);
                if (match.matches()) {
                    first = Integer.parseInt(match.group(1));
                    if (!match.group(2).isEmpty()) {
                        last = Math.min(last, Integer.parseInt(match.group(2)));
                    }
                }
                if (!match.matches() || first > last) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                code = 206;
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + first + "-" + last + "/" + body.length);
            }
            int count = last - first + 1;
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // A length of -1 tells HttpExchange there is no body; 0 would mean a chunked body.
            // count is 0 only for an empty file requested without a Range.
            exchange.sendResponseHeaders(code, count == 0 ? -1 : count);
            OutputStream output = exchange.getResponseBody();
            // The first count / 2 bytes are flushed so the client really receives them before the
            // pause; for count 7 that is 3 bytes, then 4 after the second.
            if (path.equals(hold)) {
                output.write(body, first, count / 2);
                output.flush();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException exception) {
                    // An interrupt becomes an IOException, which ends the exchange without the
                    // rest of the body.
                    throw new IOException("Stopped", exception);
                }
                first += count / 2;
                count -= count / 2;
            }
            output.write(body, first, count);
        }
    }
}
