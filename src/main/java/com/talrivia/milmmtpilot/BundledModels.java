/*
 * Keeps the app's model files in external storage, driven by one of two asset manifests. When
 * bundled-models.json exists, ensure copies each listed asset into place and checks its size and
 * SHA-256. Otherwise download-models.json lists files that ModelDownloader fetches, or, in version
 * 2, that PublicModelSetup assembles from publisher sources. The volatile ready flag records
 * whether the files are in place; ensure, download, repair and invalidate update it.
 * cancelDownload reaches a running download through the volatile activeDownload field.
 */
package com.talrivia.milmmtpilot;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class BundledModels {
    private final Context context;
    /**
     * The parsed bundled manifest, or null when that asset is absent.
     */
    private final JSONArray entries;
    /**
     * Download entries, non-null only when the bundled manifest is absent and the download
     * manifest parsed; downloadable and needsDownload key off this.
     */
    private final List<ModelDownloader.Entry> downloads;
    private final List<String> downloadUrls;
    private final PublicModelSetup publicSetup;
    private final boolean optionalPacks;
    private volatile boolean ready;
    /**
     * Set only while the plain downloader runs, so that cancelDownload can reach it.
     */
    private volatile ModelDownloader activeDownload;

    BundledModels(Context context) {
        this(context, Collections.emptySet());
    }

    /**
     * Reads the enabled pack names from the "model-packs" preferences; the set is empty when none
     * are stored.
     */
    static BundledModels requestedDownload(Context context) {
        return new BundledModels(context, context.getSharedPreferences(
                "model-packs", Context.MODE_PRIVATE).getStringSet(
                "enabled", Collections.emptySet()));
    }

    /**
     * The download manifest is read only when the bundled manifest is missing. When both are
     * missing, every field stays null, bundled returns false and ready starts true.
     */
    BundledModels(Context context, Set<String> downloadPacks) {
        this.context = context.getApplicationContext();
        JSONArray parsed;
        List<ModelDownloader.Entry> optionalDownloads = null;
        List<String> optionalUrls = null;
        PublicModelSetup setup = null;
        boolean packs = false;
        try {
            parsed = new JSONArray(asset("bundled-models.json"));
        } catch (FileNotFoundException ignore) {
            parsed = null;
        } catch (Exception e) {
            throw new IllegalStateException("Invalid bundled model manifest", e);
        }
        if (parsed == null) try {
            JSONObject download = new JSONObject(asset("download-models.json"));
            JSONArray array = download.getJSONArray("files");
            JSONArray providers = download.optJSONArray("base_urls");
            // Optional packs apply only when pair is "de" and an optional_packs key exists;
            // GermanPacks.include then filters the file list by the requested pack names.
            packs = "de".equals(download.optString("pair")) &&
                    download.has("optional_packs");
            if (packs) {
                JSONArray selected = new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject file = array.getJSONObject(i);
                    if (GermanPacks.include(file.getString("path"), downloadPacks)) {
                        selected.put(file);
                    }
                }
                array = selected;
            }
            List<ModelDownloader.Entry> values = new ArrayList<>();
            List<String> urls = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject file = array.getJSONObject(i);
                String path = file.getString("path");
                long bytes = file.getLong("bytes");
                String sha256 = file.getString("sha256");
                values.add(new ModelDownloader.Entry(path, bytes, sha256));
            }
            for (int i = 0; providers != null && i < providers.length(); i++) {
                String urlText = providers.getString(i);
                if (!urlText.startsWith("https://")) throw new IllegalStateException(
                        "Model downloads must use HTTPS");
                urls.add(urlText);
            }
            // Version 2 may omit base_urls because each source lists its own URLs; other versions
            // need at least one base URL.
            if (values.isEmpty() || (download.optInt("version", 1) != 2 && urls.isEmpty())) {
                throw new IllegalStateException("Empty model download list");
            }
            if (download.optInt("version", 1) == 2) {
                List<ModelDownloader.Entry> sources = new ArrayList<>();
                JSONArray sourceArray = download.getJSONArray("sources");
                for (int i = 0; i < sourceArray.length(); i++) {
                    JSONObject file = sourceArray.getJSONObject(i);
                    List<String> sourceUrls = new ArrayList<>();
                    JSONArray sourceUrlArray = file.getJSONArray("urls");
                    for (int j = 0; j < sourceUrlArray.length(); j++) {
                        String sourceUrl = sourceUrlArray.getString(j);
                        if (!sourceUrl.startsWith("https://")) {
                            throw new IllegalStateException("Model downloads must use HTTPS");
                        }
                        sourceUrls.add(sourceUrl);
                    }
                    if (sourceUrls.isEmpty()) throw new IllegalStateException(
                            "Missing publisher source");
                    String path = file.getString("path");
                    long bytes = file.getLong("bytes");
                    String sha256 = file.getString("sha256");
                    sources.add(new ModelDownloader.Entry(path, bytes, sha256, sourceUrls));
                }
                List<PublicModelSetup.Step> steps = new ArrayList<>();
                // values was built from the same array in the same order, so values.get(i) is the
                // entry for file i.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject file = array.getJSONObject(i);
                    String asset = file.optString("asset", "");
                    // Rejects asset names that are absolute or contain ".." or a backslash, so
                    // every name stays relative to the assets root.
                    if (asset.startsWith("/") || asset.contains("..") || asset.contains("\\")) {
                        throw new IllegalStateException("Invalid setup asset");
                    }
                    steps.add(new PublicModelSetup.Step(
                            values.get(i), file.optString("source", ""),
                            file.getString("operation"), asset,
                            file.optString("member", "")));
                }
                optionalDownloads = values;
                optionalUrls = urls;
                // getExternalFilesDir returns null when external storage is unavailable; the
                // IOException below is wrapped as an invalid manifest by the general catch.
                File rootDirectory = context.getExternalFilesDir(null);
                if (rootDirectory == null) throw new IOException("Storage unavailable");
                PublicModelSetup.Assets reader = name -> context.getAssets().open(name);
                setup = new PublicModelSetup(rootDirectory, steps, sources, reader);
            } else {
                optionalDownloads = values;
                optionalUrls = urls;
            }
        } catch (FileNotFoundException ignore) {
            optionalDownloads = null;
            optionalUrls = null;
            setup = null;
        } catch (Exception e) {
            throw new IllegalStateException("Invalid model download manifest", e);
        }
        this.entries = parsed;
        this.downloads = optionalDownloads;
        this.downloadUrls = optionalUrls;
        this.publicSetup = setup;
        this.optionalPacks = packs;
        // Bundled mode always starts not ready, so the first ensure checks and copies the files.
        // Download mode starts ready only when the files are already present.
        this.ready = entries == null &&
                (downloads == null || downloadedFilesPresent());
    }

    /**
     * Reads the whole asset into memory and decodes it as UTF-8.
     */
    private String asset(String name) throws IOException {
        try (InputStream source = context.getAssets().open(name);
             ByteArrayOutputStream collected = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = source.read(buffer)) != -1; ) {
                collected.write(buffer, 0, count);
            }
            return collected.toString("UTF-8");
        }
    }

    boolean bundled() {
        return entries != null || downloads != null;
    }

    boolean downloadable() {
        return downloads != null;
    }

    boolean optionalPacks() {
        return optionalPacks;
    }

    boolean needsDownload() {
        return downloads != null && !ready;
    }

    boolean ready() {
        return ready;
    }

    void refreshReady() {
        if (downloads != null) ready = downloadedFilesPresent();
    }

    /**
     * Deletes path only if its canonical form equals the resolved destination of a known manifest
     * entry, and returns whether it matched. A match resets ready even when the file was already
     * gone.
     */
    boolean invalidate(File path) throws Exception {
        File root = context.getExternalFilesDir(null);
        if (root == null) return false;
        List<String> relatives = new ArrayList<>();
        if (downloads != null) {
            for (ModelDownloader.Entry entry : downloads) relatives.add(entry.path);
        }
        if (entries != null) {
            for (int i = 0; i < entries.length(); i++) {
                relatives.add(entries.getJSONObject(i).getString("path"));
            }
        }
        for (String relative : relatives) {
            File expected = destination(root, relative);
            if (!expected.equals(path.getCanonicalFile())) continue;
            if (path.exists() && !path.delete()) {
                throw new IOException("Cannot remove damaged model");
            }
            ready = false;
            return true;
        }
        return false;
    }

    /**
     * In download mode, the download is re-run and its byte counts are mapped to percent; 50 of
     * 200 bytes gives 25, and Math.max(1, total) avoids division by zero. In bundled mode, files
     * whose hash differs are deleted first, because ensure checks only sizes and would keep a
     * same-size damaged file.
     */
    void repair(AtomicBoolean stop, Progress progress) throws Exception {
        if (downloads != null) {
            download(stop, (done, total, verifying) ->
                    progress.update((int) (done * 100 / Math.max(1, total))));
            return;
        }
        if (entries == null) throw new IOException("No bundled model pack");
        File root = context.getExternalFilesDir(null);
        if (root == null) throw new IOException("Storage unavailable");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            File output = destination(root, entry.getString("path"));
            check(stop);
            if (output.isFile() && !ModelDownloader.sha256(output, stop)
                    .equals(entry.getString("sha256")) && !output.delete()) {
                throw new IOException("Cannot remove damaged model");
            }
        }
        // Clearing ready makes ensure run its full check-and-copy pass.
        ready = false;
        ensure(stop, progress);
    }

    private ModelDownloader downloader() throws IOException {
        File root = context.getExternalFilesDir(null);
        if (root == null) throw new IOException("Storage unavailable");
        return new ModelDownloader(root, downloads, downloadUrls);
    }

    /**
     * When storage is unavailable, the downloader throws and this reports the files as absent.
     */
    private boolean downloadedFilesPresent() {
        try {
            return publicSetup != null ? publicSetup.allPresent() : downloader().allPresent();
        } catch (IOException ignore) {
            return false;
        }
    }

    long remainingDownloadBytes() {
        return downloadEstimate().remainingBytes;
    }

    /**
     * The estimate pairs the bytes left to fetch with that figure plus STORAGE_RESERVE. When
     * storage is unavailable, every entry's bytes are counted as remaining.
     */
    PublicModelSetup.Estimate downloadEstimate() {
        try {
            if (publicSetup != null) return publicSetup.estimate();
            long remaining = downloader().remainingBytes();
            return new PublicModelSetup.Estimate(remaining, remaining + ModelDownloader.STORAGE_RESERVE);
        }
        catch (IOException ignore) {
            long total = 0;
            for (ModelDownloader.Entry entry : downloads) total += entry.bytes;
            return new PublicModelSetup.Estimate(total, total + ModelDownloader.STORAGE_RESERVE);
        }
    }

    /**
     * ready becomes true only after a download returns normally; the finally block clears
     * activeDownload after success or failure.
     */
    Set<String> download(AtomicBoolean stop, ModelDownloader.Progress progress) throws Exception {
        if (publicSetup != null) {
            Set<String> downloaded = publicSetup.download(stop, progress);
            ready = true;
            return downloaded;
        }
        Set<String> downloaded;
        ModelDownloader downloader = activeDownload = downloader();
        try {
            downloaded = downloader.download(stop, progress);
            ready = true;
        } finally {
            activeDownload = null;
        }
        return downloaded;
    }

    void cancelDownload() {
        // Reads the volatile field once, so it cannot become null between the check and the cancel
        // call.
        ModelDownloader download = activeDownload;
        if (download != null) download.cancel();
        if (publicSetup != null) publicSetup.cancel();
    }

    private static void check(AtomicBoolean stop) throws InterruptedException {
        if (stop.get() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Stopped");
        }
    }

    /**
     * Resolves relative against the canonical root and rejects anything outside it, including the
     * root itself. Because of the separator in the prefix test, a sibling folder such as files2
     * does not pass for files, and "../x" also fails.
     */
    private File destination(File root, String relative) throws IOException {
        File canonicalRoot = root.getCanonicalFile();
        File result = new File(canonicalRoot, relative).getCanonicalFile();
        if (!result.getPath().startsWith(canonicalRoot.getPath() + File.separator)) {
            throw new IOException("Invalid bundle path");
        }
        return result;
    }

    /**
     * The first pass deletes leftover .installing files and sums the sizes of entries that are
     * missing or the wrong size. It then requires usable space of at least that sum plus
     * STORAGE_RESERVE before any copying starts.
     */
    void ensure(AtomicBoolean stop, Progress progress) throws Exception {
        if (ready) return;
        if (downloads != null) {
            if (!downloadedFilesPresent()) throw new IOException("Model download required");
            ready = true;
            return;
        }
        File root = context.getExternalFilesDir(null);
        if (root == null) throw new IOException("Storage unavailable");
        long total = 0;
        long missing = 0;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject item = entries.getJSONObject(i);
            long bytes = item.getLong("bytes");
            total += bytes;
            File output = destination(root, item.getString("path"));
            File partial = new File(output.getParentFile(),
                    output.getName() + ".installing");
            if (partial.exists() && !partial.delete()) {
                throw new IOException("Cannot clean interrupted setup");
            }
            if (!output.isFile() || output.length() != bytes) missing += bytes;
        }
        if (root.getUsableSpace() < missing + ModelDownloader.STORAGE_RESERVE) {
            throw new IOException("Not enough storage for offline setup");
        }
        byte[] buffer = new byte[1 << 20];
        long copied = 0;
        int last = -1;
        for (int i = 0; i < entries.length(); i++) {
            check(stop);
            JSONObject item = entries.getJSONObject(i);
            String relative = item.getString("path");
            long bytes = item.getLong("bytes");
            File output = destination(root, relative);
            // A file of the right size is skipped but still counted in copied, so the percentage
            // stays relative to the whole pack.
            if (output.isFile() && output.length() == bytes) {
                copied += bytes;
                continue;
            }
            File directory = output.getParentFile();
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create model directory");
            }
            File partial = new File(directory, output.getName() + ".installing");
            // The partial copy is always removed, whether the install succeeded or failed.
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long fileBytes = 0;
                try (InputStream input = context.getAssets().open(
                        "bundled-models/" + relative);
                     FileOutputStream temporary = new FileOutputStream(partial)) {
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        check(stop);
                        fileBytes += read;
                        // Stops as soon as the asset grows past its declared size instead of
                        // copying it all.
                        if (fileBytes > bytes) {
                            throw new IOException("Bundled model size mismatch");
                        }
                        temporary.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        copied += read;
                        // Progress is sent only when the whole percent changes; 50 MiB copied of a
                        // 200 MiB total reports 25.
                        int percent = (int) (copied * 100 / Math.max(1, total));
                        if (percent != last) {
                            last = percent;
                            progress.update(percent);
                        }
                    }
                    // Syncing before the move makes sure the renamed file's contents are on disk.
                    temporary.getFD().sync();
                }
                StringBuilder actual = new StringBuilder();
                // Builds lowercase hex, so the manifest's sha256 strings must be lowercase to
                // match.
                for (byte value : digest.digest()) {
                    actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                }
                if (fileBytes != bytes || !actual.toString().equals(item.getString("sha256"))) {
                    throw new IOException("Bundled model checksum mismatch");
                }
                check(stop);
                // REPLACE_EXISTING overwrites a wrong-size file left at the destination.
                Files.move(partial.toPath(), output.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } finally {
                if (partial.exists()) partial.delete();
            }
        }
        // A final stop check keeps a stop request that arrives after the last copy from marking
        // the pack ready.
        check(stop);
        ready = true;
        progress.update(100);
    }

    /**
     * Receives whole-number percentages from 0 to 100.
     */
    interface Progress { void update(int percent); }
}
