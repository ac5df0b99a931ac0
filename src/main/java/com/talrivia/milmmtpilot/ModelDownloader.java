/*
 * Downloads a fixed set of model files into a root directory and accepts each one only when it has
 * its pinned size and SHA-256. download() first rehashes files that already have full size and
 * deletes any that fail, checks free space, then calls fetch() for each entry still missing.
 * fetch() tries every source for up to three rounds, writing into a sibling ".download" file with
 * transfer() (one resumable request) or transferPublic() (bounded ranges), and renames that file
 * only after its hash matches. Another thread can stop the work: check() throws
 * InterruptedException once the shared flag is set, and cancel() disconnects the request in
 * flight.
 */
package com.talrivia.milmmtpilot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ModelDownloader {
  /**
   * Receives cumulative bytes for the whole entry list and the list total; verifying is true while
   * a finished file is being hashed rather than downloaded.
   */
  interface Progress {
    void update(long bytes, long total, boolean verifying);
  }

  /**
   * 64 MiB of free space that download() requires beyond the bytes still to fetch.
   */
  static final long STORAGE_RESERVE = 64L << 20;
  static final String PARTIAL_SUFFIX = ".download";

  /**
   * Largest range, 8 MiB, that transferPublic() asks for in one request.
   */
  private static final long PUBLIC_RANGE_BYTES = 8L << 20;
  /**
   * Timeouts are in milliseconds; ROUNDS is how many passes fetch() makes over all sources before
   * giving up.
   */
  private static final int CONNECT_MS = 30_000, READ_MS = 180_000, ROUNDS = 3;
  /**
   * Only a numeric total matches, so a Content-Range with an unknown "*" length is rejected by
   * responseRangeEnd().
   */
  private static final Pattern CONTENT_RANGE =
      Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)");

  // Entries with their own URLs are fetched in ranges from those URLs; the others are fetched
  // from the base URLs.
  static final class Entry {
    final String path;
    final long bytes;
    final String sha256;
    final List<String> urls;

    Entry(String path, long bytes, String sha256) {
      this(path, bytes, sha256, Collections.emptyList());
    }

    Entry(String path, long bytes, String sha256, List<String> urls) {
      // Rejects empty, absolute and backslash paths and any ".." segment, so the path can only
      // name something under the root; file() checks this again after resolving links.
      if (path.isEmpty() || path.startsWith("/") || path.contains("\\")
          || Arrays.asList(path.split("/")).contains("..")) {
        throw new IllegalArgumentException("Invalid model path: " + path);
      }
      // The pin must be lowercase hex, the same form sha256() produces, so the two can be compared
      // with equals.
      if (bytes <= 0 || !sha256.matches("[0-9a-f]{64}")) {
        throw new IllegalArgumentException("Invalid model pin: " + path);
      }
      this.path = path;
      this.bytes = bytes;
      this.sha256 = sha256;
      // Copied, so later changes to the caller's list do not change the sources used.
      this.urls = new ArrayList<>(urls);
    }
  }

  private final File root;
  private final List<String> bases = new ArrayList<>();
  private final List<Entry> entries;
  /**
   * The connection now open, held so cancel() on another thread can disconnect it; volatile so
   * that thread sees the latest value.
   */
  private volatile HttpURLConnection active;

  ModelDownloader(File root, List<Entry> entries, List<String> baseUrls) {
    this.root = root;
    this.entries = entries;
    // Adding a trailing slash lets fetch() build a source by plain concatenation of base and
    // encoded path.
    for (String base : baseUrls) bases.add(base.endsWith("/") ? base : base + "/");
    if (bases.isEmpty() || entries.isEmpty()) {
      throw new IllegalArgumentException("Empty model download list");
    }
  }

  private File file(Entry entry) throws IOException {
    // Canonical form resolves symbolic links, so a link pointing outside the root fails the prefix
    // test below.
    File out = new File(root, entry.path).getCanonicalFile();
    // Adding the separator keeps a sibling such as "models2" from passing as inside "models", and
    // rejects the root itself.
    if (!out.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
      throw new IOException("Invalid model path");
    }
    return out;
  }

  static File partial(File file) {
    return new File(file.getParentFile(), file.getName() + PARTIAL_SUFFIX);
  }

  private boolean complete(Entry entry) throws IOException {
    File file = file(entry);
    // Judges by size only; download() hashes such files before trusting them.
    return file.isFile() && file.length() == entry.bytes;
  }

  boolean allPresent() throws IOException {
    for (Entry entry : entries) if (!complete(entry)) return false;
    return true;
  }

  long remainingBytes() throws IOException {
    long remaining = 0;
    for (Entry entry : entries) {
      if (complete(entry)) continue;
      File part = partial(file(entry));
      // A partial file larger than the entry is clamped, so it adds 0 rather than a negative
      // amount: a 100-byte entry with a 130-byte partial contributes 0.
      remaining += entry.bytes - (part.isFile() ? Math.min(part.length(), entry.bytes) : 0);
    }
    return remaining;
  }

  void cancel() {
    HttpURLConnection current = active;
    // Makes a blocked read or connect fail with IOException; the stop becomes an
    // InterruptedException only if the cancelled flag was set, otherwise fetch() moves on to the
    // next source.
    if (current != null) current.disconnect();
  }

  Set<String> download(AtomicBoolean cancelled, Progress progress)
      throws IOException, InterruptedException {
    if (!root.isDirectory() && !root.mkdirs()) {
      throw new IOException("Storage unavailable");
    }

    // A complete-size file is trusted only after its SHA-256 matches the pin.
    for (Entry entry : entries) {
      if (!complete(entry)) continue;
      check(cancelled);
      progress.update(0, entry.bytes, true);
      // A file whose hash differs is deleted, so complete() reports it missing below and it is
      // downloaded again.
      if (!sha256(file(entry), cancelled).equals(entry.sha256) && !file(entry).delete()) {
        throw new IOException("Cannot remove damaged model: " + entry.path);
      }
    }

    long total = 0, done = 0;
    for (Entry entry : entries) {
      total += entry.bytes;
      if (complete(entry)) done += entry.bytes;
    }
    // Existing partial bytes are counted as already stored, so a resumed download needs less free
    // space.
    if (root.getUsableSpace() < remainingBytes() + STORAGE_RESERVE) {
      throw new IOException("Not enough storage for offline setup");
    }

    Set<String> touched = new LinkedHashSet<>();
    progress.update(done, total, false);
    for (Entry entry : entries) {
      check(cancelled);
      if (complete(entry)) continue;
      // done is passed so transfer progress is reported cumulatively across entries.
      fetch(entry, cancelled, progress, done, total);
      done += entry.bytes;
      touched.add(entry.path);
      progress.update(done, total, false);
    }
    // Holds, in list order, only the paths written during this call.
    return touched;
  }

  private void fetch(Entry entry, AtomicBoolean cancelled, Progress progress, long completeBytes,
      long totalBytes) throws IOException, InterruptedException {
    File target = file(entry);
    File temporary = partial(target);
    File parent = target.getParentFile();
    if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create model directory");

    IOException last = null;
    for (int round = 0; round < ROUNDS; ++round) {
      List<String> sources = new ArrayList<>(entry.urls);
      if (sources.isEmpty()) {
        for (String base : bases) sources.add(base + encode(entry.path));
      }
      for (String source : sources) {
        check(cancelled);
        try {
          // Entries without their own URLs use one open-ended request per source; entries with
          // URLs use bounded ranges.
          if (entry.urls.isEmpty()) {
            transfer(new URL(source), temporary, entry.bytes, cancelled, progress, completeBytes,
                totalBytes);
          } else {
            transferPublic(new URL(source), temporary, entry.bytes, cancelled, progress,
                completeBytes, totalBytes);
          }
        } catch (IOException exception) {
          last = exception;
          // Turns a failure caused by cancel()'s disconnect into a stop when the flag is set,
          // instead of trying the next source.
          check(cancelled);
          continue;
        }
        progress.update(completeBytes + entry.bytes, totalBytes, true);
        if (sha256(temporary, cancelled).equals(entry.sha256)) {
          // Rename happens only after the hash matches, so the target name never holds unchecked
          // data.
          Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
          return;
        }
        // A failed delete is only an error if the file is still there.
        if (!temporary.delete() && temporary.exists()) {
          throw new IOException("Cannot remove damaged download");
        }
        last = new IOException("Model download checksum mismatch: " + entry.path);
      }
      // Waits 2 s after the first round and 4 s after the second; none after the last.
      if (round + 1 < ROUNDS) pause(cancelled, (round + 1) * 2000L);
    }
    throw new IOException("Model download failed: " + entry.path
        + (last == null ? "" : " (" + last.getMessage() + ")"), last);
  }

  private void transfer(URL source, File temporary, long expected, AtomicBoolean cancelled,
      Progress progress, long completeBytes, long totalBytes)
      throws IOException, InterruptedException {
    // The partial file's length is the resume point; one longer than expected is discarded and
    // restarted.
    long done = temporary.isFile() ? temporary.length() : 0;
    if (done > expected) {
      if (!temporary.delete()) throw new IOException("Cannot reset download");
      done = 0;
    }
    // An already full partial skips the network; fetch() still hashes it and deletes it on
    // mismatch.
    if (done == expected) return;

    HttpURLConnection connection = (HttpURLConnection) source.openConnection();
    active = connection;
    try {
      connection.setConnectTimeout(CONNECT_MS);
      connection.setReadTimeout(READ_MS);
      connection.setInstanceFollowRedirects(true);
      connection.setRequestProperty("Accept-Encoding", "identity");
      if (done > 0) connection.setRequestProperty("Range", "bytes=" + done + "-");

      check(cancelled);
      int code = connection.getResponseCode();
      check(cancelled);
      // A 206 when no Range header was sent reaches neither accepted branch and fails as "HTTP
      // 206".
      boolean resume = code == HttpURLConnection.HTTP_PARTIAL && done > 0;
      if (resume) {
        String range = connection.getHeaderField("Content-Range");
        // The server must return exactly the rest of the file: with expected 1000 and done 400,
        // only "bytes 400-999/1000" is accepted.
        if (range == null || !range.trim().equals(
            "bytes " + done + "-" + (expected - 1) + "/" + expected)) {
          throw new IOException("Unexpected download range");
        }
      } else if (code == HttpURLConnection.HTTP_OK) {
        // A 200 ignores the Range and sends the whole body, so the file is rewritten from zero
        // (append is false).
        done = 0;
        String type = connection.getContentType();
        if (connection.getContentLengthLong() != expected
            || (type != null && type.toLowerCase(Locale.ROOT).startsWith("text/html"))) {
          throw new IOException("Unexpected download response");
        }
      } else {
        throw new IOException("HTTP " + code);
      }

      byte[] buffer = new byte[256 << 10];
      long shown = -1;
      try (InputStream input = connection.getInputStream();
           FileOutputStream output = new FileOutputStream(temporary, resume)) {
        for (int read; (read = input.read(buffer)) != -1; ) {
          check(cancelled);
          done += read;
          if (done > expected) throw new IOException("Downloaded file is larger than expected");
          output.write(buffer, 0, read);
          // Progress is reported only when the cumulative total crosses a MiB boundary, not on
          // every 256 KiB read.
          long mib = (completeBytes + done) >> 20;
          if (mib != shown) {
            progress.update(completeBytes + done, totalBytes, false);
            shown = mib;
          }
        }
        // Flushes written bytes to the device before the length check and later rename.
        output.getFD().sync();
      }
      if (done != expected) throw new IOException("Download incomplete");
    } finally {
      active = null;
      connection.disconnect();
    }
  }

  private void transferPublic(URL source, File temporary, long expected, AtomicBoolean cancelled,
      Progress progress, long completeBytes, long totalBytes)
      throws IOException, InterruptedException {
    long done = temporary.isFile() ? temporary.length() : 0;
    if (done > expected) {
      if (!temporary.delete()) throw new IOException("Cannot reset download");
      done = 0;
    }

    // Requests the file in ranges of at most PUBLIC_RANGE_BYTES, resuming after the bytes
    // already present in the partial file.
    byte[] buffer = new byte[64 << 10];
    long shown = -1;
    while (done < expected) {
      check(cancelled);
      // With expected 20 MiB and nothing stored, requests cover 0 to 8 MiB−1, 8 to 16 MiB−1, then
      // 16 to 20 MiB−1.
      long last = Math.min(expected, done + PUBLIC_RANGE_BYTES) - 1;
      HttpURLConnection connection = (HttpURLConnection) source.openConnection();
      active = connection;
      try {
        connection.setConnectTimeout(CONNECT_MS);
        connection.setReadTimeout(READ_MS);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Range", "bytes=" + done + "-" + last);

        check(cancelled);
        int code = connection.getResponseCode();
        check(cancelled);
        boolean resume;
        long expectedEnd;
        if (code == HttpURLConnection.HTTP_PARTIAL) {
          // The first range of a new file truncates any existing partial; later ranges append.
          resume = done > 0;
          // The server may return less than requested; the loop then asks again from the new done.
          expectedEnd = responseRangeEnd(connection, done, last, expected);
        } else if (code == HttpURLConnection.HTTP_OK) {
          // A full response restarts the file from the beginning.
          resume = false;
          done = 0;
          expectedEnd = expected - 1;
        } else {
          throw new IOException("HTTP " + code);
        }

        String type = connection.getContentType();
        String encoding = connection.getContentEncoding();
        long length = connection.getContentLengthLong();
        long expectedLength = expectedEnd - done + 1;
        // A missing length (−1) is allowed, but a stated one must equal the accepted range; any
        // non-identity content encoding is refused.
        if ((length >= 0 && length != expectedLength)
            || (type != null && type.toLowerCase(Locale.ROOT).startsWith("text/html"))
            || (encoding != null && !encoding.equalsIgnoreCase("identity"))) {
          throw new IOException("Unexpected download response");
        }

        // Only an accepted byte range is appended. A complete 200 response replaces the file.
        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(temporary, resume)) {
          while (true) {
            check(cancelled);
            int read = input.read(buffer);
            if (read == -1) break;
            check(cancelled);
            long remaining = expectedEnd + 1 - done;
            // Checked before writing, so excess bytes never reach the partial file.
            if (read > remaining) throw new IOException("Downloaded file is larger than expected");
            output.write(buffer, 0, read);
            done += read;
            long mib = (completeBytes + done) >> 20;
            if (mib != shown) {
              progress.update(completeBytes + done, totalBytes, false);
              shown = mib;
            }
          }
          output.getFD().sync();
        }
        // A short body fails this request; the bytes already synced stay in the partial file for
        // the next attempt.
        if (done != expectedEnd + 1) throw new IOException("Download incomplete");
      } finally {
        active = null;
        connection.disconnect();
      }
    }
  }

  private static long responseRangeEnd(HttpURLConnection connection, long first, long requestedEnd,
      long total) throws IOException {
    String header = connection.getHeaderField("Content-Range");
    Matcher match = CONTENT_RANGE.matcher(header == null ? "" : header.trim());
    if (!match.matches()) throw new IOException("Unexpected download range");
    try {
      long start = Long.parseLong(match.group(1));
      long end = Long.parseLong(match.group(2));
      long reported = Long.parseLong(match.group(3));
      // The range must start where asked, lie within the requested end and report the pinned total
      // size.
      if (start != first || end < start || end > requestedEnd || reported != total) {
        throw new IOException("Unexpected download range");
      }
      return end;
    } catch (NumberFormatException exception) {
      // Digit runs too long for a long end up here.
      throw new IOException("Invalid download range numbers", exception);
    }
  }

  static String encode(String relativePath) throws UnsupportedEncodingException {
    StringBuilder encoded = new StringBuilder();
    for (String part : relativePath.split("/")) {
      if (encoded.length() > 0) encoded.append('/');
      // URLEncoder uses form encoding, which turns spaces into "+"; a real "+" is already "%2B",
      // so replacing gives "a b/c.bin" → "a%20b/c.bin".
      encoded.append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
    }
    return encoded.toString();
  }

  static String sha256(File file, AtomicBoolean cancelled)
      throws IOException, InterruptedException {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException exception) {
      throw new IOException(exception);
    }
    byte[] buffer = new byte[1 << 20];
    try (InputStream input = new FileInputStream(file)) {
      for (int read; (read = input.read(buffer)) != -1; ) {
        // Checked once per 1 MiB read, so hashing a large file can be stopped.
        check(cancelled);
        digest.update(buffer, 0, read);
      }
    }
    StringBuilder result = new StringBuilder();
    // Lowercase two-digit hex per byte, matching the pin format Entry enforces.
    for (byte value : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return result.toString();
  }

  private static void pause(AtomicBoolean cancelled, long milliseconds)
      throws InterruptedException {
    // nanoTime is monotonic, so wall-clock changes do not stretch or shorten the wait.
    long deadline = System.nanoTime() + milliseconds * 1_000_000L;
    while (System.nanoTime() < deadline) {
      check(cancelled);
      // Short sleeps let a cancel be noticed within about 100 ms.
      Thread.sleep(100);
    }
  }

  private static void check(AtomicBoolean cancelled) throws InterruptedException {
    // Reads the interrupt flag without clearing it.
    if (cancelled.get() || Thread.currentThread().isInterrupted()) {
      throw new InterruptedException("Stopped");
    }
  }
}
