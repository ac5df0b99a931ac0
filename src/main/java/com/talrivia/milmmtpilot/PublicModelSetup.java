/*
 * Gets a set of model output files onto storage. Setup steps are grouped into stages by the
 * downloaded source they share, so each source is fetched once, and each target is then produced
 * by unzipping, patching, copying an Assets stream, or copying or renaming the source. The
 * constructor fixes the stage plan, and estimate walks the stages still missing to predict bytes
 * to fetch and peak disk use. download verifies existing outputs by SHA-256, deletes sources the
 * plan no longer needs, checks free space against that estimate, then runs the stages in order.
 * cancel may run on another thread while download holds the lock; it stops the transfer through
 * the volatile active field, and the AtomicBoolean is checked between steps.
 */
package com.talrivia.milmmtpilot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Downloads required model files from verified public Hub assets. */
final class PublicModelSetup {
    /** Minimum writable-storage reserve retained during each model assembly. */
    static final long STORAGE_MARGIN_BYTES = 64L << 20;

    /**
     * Opens a non-downloaded input by its step's asset path, for the "patch" and "asset"
     * operations.
     */
    interface Assets { InputStream open(String path) throws IOException; }

    /**
     * Pairs the bytes still to fetch with the free space needed at the plan's peak, so callers get
     * both from one scan.
     */
    static final class Estimate {
        final long remainingBytes;
        final long requiredFreeBytes;

        Estimate(long remainingBytes, long requiredFreeBytes) {
            this.remainingBytes = remainingBytes;
            this.requiredFreeBytes = requiredFreeBytes;
        }
    }

    /**
     * One output file: target gives its path, size and SHA-256; source names the downloaded entry
     * it reads from (empty for none); operation picks zip, patch, asset or copy; asset and member
     * name the extra input or archive entry.
     */
    static final class Step {
        final ModelDownloader.Entry target;
        final String source, operation, asset, member;

        Step(ModelDownloader.Entry target, String source, String operation,
                String asset, String member) {
            this.target = target;
            this.source = source;
            this.operation = operation;
            this.asset = asset;
            this.member = member;
        }
    }

    /**
     * A source and the targets built from it, in step order; a null source marks the stage for
     * steps that need no download.
     */
    private static final class Stage {
        final ModelDownloader.Entry source;
        final List<Step> targets = new ArrayList<>();

        Stage(ModelDownloader.Entry source) {
            this.source = source;
        }

        /**
         * True only for the stage's last target when it is a plain copy with the source's exact
         * size and hash, so the source file can be renamed into place instead of duplicated.
         */
        boolean moveLastSource(Step step) {
            return source != null && step == targets.get(targets.size() - 1)
                    && step.operation.equals("copy")
                    && step.target.bytes == source.bytes
                    && step.target.sha256.equals(source.sha256);
        }
    }

    private final File root;
    private final List<Step> steps;
    private final List<ModelDownloader.Entry> sources;
    private final List<Stage> stages = new ArrayList<>();
    private final Assets assets;
    /**
     * Set only while a source transfer runs, so cancel can reach it from another thread.
     */
    private volatile ModelDownloader active;

    /**
     * Builds stages once: a step naming an unknown source throws IllegalArgumentException, and if
     * two sources share a path the later one wins in byPath.
     */
    PublicModelSetup(File root, List<Step> steps,
            List<ModelDownloader.Entry> sources, Assets assets) {
        this.root = root;
        this.steps = steps;
        this.sources = sources;
        this.assets = assets;
        Map<String, ModelDownloader.Entry> byPath = new HashMap<>();
        for (ModelDownloader.Entry source : sources) {
            byPath.put(source.path, source);
        }

        // LinkedHashMap keeps stages in the order each source is first used by a step.
        Map<String, Stage> bySource = new LinkedHashMap<>();
        Stage standalone = new Stage(null);
        for (Step step : steps) {
            if (step.source.isEmpty()) standalone.targets.add(step);
            else {
                ModelDownloader.Entry source = byPath.get(step.source);
                if (source == null) {
                    throw new IllegalArgumentException(
                            "Missing setup source: " + step.source);
                }
                bySource.computeIfAbsent(source.path, ignored -> new Stage(source))
                        .targets.add(step);
            }
        }
        stages.addAll(bySource.values());
        // Steps without a source run last, after every download stage.
        if (!standalone.targets.isEmpty()) stages.add(standalone);
    }

    /**
     * Resolves a path under root and rejects anything whose canonical form is not strictly inside
     * it, such as "../x" or root itself.
     */
    private File file(String path) throws IOException {
        File target = new File(root, path).getCanonicalFile();
        if (!target.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid setup path");
        }
        return target;
    }

    /**
     * Temporary sibling where a target is written before being renamed over the real name.
     */
    private static File partial(File target) {
        return new File(target.getParentFile(), target.getName() + ".assembling");
    }

    /**
     * Size-only check; hashes are verified in download, not here.
     */
    private static boolean present(File file, Step step) {
        return file.isFile() && file.length() == step.target.bytes;
    }

    /** Returns whether every required output is already downloaded and sized. */
    boolean allPresent() throws IOException {
        for (Step step : steps) {
            if (!present(file(step.target.path), step)) return false;
        }
        return true;
    }

    /** Returns unfinished stages while preserving completed targets from cached sources. */
    private List<Stage> pendingStages() throws IOException {
        List<Stage> pending = new ArrayList<>();
        for (Stage stage : stages) {
            Stage remaining = new Stage(stage.source);
            for (Step step : stage.targets) {
                if (!present(file(step.target.path), step)) remaining.targets.add(step);
            }
            if (!remaining.targets.isEmpty()) pending.add(remaining);
        }
        return pending;
    }

    private ModelDownloader downloader(ModelDownloader.Entry source) {
        return new ModelDownloader(root, Collections.singletonList(source),
                Collections.singletonList("https://huggingface.co/"));
    }

    /** Returns the current remaining source-byte estimate. */
    long remainingBytes() throws IOException {
        return estimate().remainingBytes;
    }

    /** Returns the free space needed at the current plan's largest storage peak. */
    long requiredFreeBytes() throws IOException {
        return estimate().requiredFreeBytes;
    }

    /** Returns both progress and peak-space estimates from one pending-stage scan. */
    Estimate estimate() throws IOException {
        return estimate(pendingStages());
    }

    /**
     * Simulates the stages in order: a source's missing bytes are added before its targets, each
     * target adds its size except a renamed last copy, and the source's size is subtracted when
     * its stage ends. Example: source 100 missing in full, zip targets 40 and 70 gives usage 100,
     * 140, 210, then 110, so the peak is 210 plus the 64 MiB margin.
     */
    private Estimate estimate(List<Stage> pending) throws IOException {
        // Nothing pending needs neither bytes nor space, so the margin is not added.
        if (pending.isEmpty()) return new Estimate(0, 0);
        long remainingBytes = 0, currentUsage = 0, peakUsage = 0;
        for (Stage stage : pending) {
            if (stage.source != null) {
                long missing = downloader(stage.source).remainingBytes();
                remainingBytes += missing;
                // An existing or partial source occupies space until it is consumed.
                currentUsage += missing;
            }
            peakUsage = Math.max(peakUsage, currentUsage);
            for (Step step : stage.targets) {
                // A cached source may become the last target by atomic rename.
                // Every other target is materialized before its source can be removed.
                if (!stage.moveLastSource(step)) currentUsage += step.target.bytes;
                // The source and the assembled targets coexist until the stage completes.
                peakUsage = Math.max(peakUsage, currentUsage);
            }
            // When the source was renamed into the last target it now counts as that target and
            // stays in use.
            if (stage.source != null && !stage.moveLastSource(
                    stage.targets.get(stage.targets.size() - 1))) {
                // The source is released as its owning stage completes.
                currentUsage -= stage.source.bytes;
            }
        }
        return new Estimate(remainingBytes, peakUsage + STORAGE_MARGIN_BYTES);
    }

    /** Cancels the active network transfer. */
    void cancel() {
        ModelDownloader current = active;
        if (current != null) current.cancel();
    }

    /**
     * Throws InterruptedException when the caller's flag is set or the thread is interrupted;
     * isInterrupted leaves the interrupt status as it is.
     */
    private static void check(AtomicBoolean cancel) throws InterruptedException {
        if (cancel.get() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Stopped");
        }
    }

    /**
     * A file that is already gone counts as removed.
     */
    private static void remove(File file, String error) throws IOException {
        if (file.exists() && !file.delete()) throw new IOException(error);
    }

    /**
     * Deletes both the finished source and its partial download.
     */
    private void removeSource(ModelDownloader.Entry source) throws IOException {
        File file = file(source.path);
        remove(file, "Cannot clear setup source: " + source.path);
        remove(ModelDownloader.partial(file),
                "Cannot clear setup download: " + source.path);
    }

    /**
     * Verifies existing outputs, downloads the missing sources and assembles the
     * targets; returns the paths of the installed outputs.
     */
    synchronized Set<String> download(AtomicBoolean cancel, ModelDownloader.Progress progress)
            throws Exception {
        // Steps before this point need root to exist for canonical paths and hashing.
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Storage unavailable");
        for (Step step : steps) {
            // An interrupted .assembling file is never reused.
            check(cancel);
            File target = file(step.target.path);
            remove(partial(target), "Cannot clear interrupted assembly: " + step.target.path);
            // A present target that is the right size reports verifying progress, is hashed, and
            // is kept only on a match; otherwise it is deleted so pendingStages plans it again.
            if (present(target, step)) {
                progress.update(0, step.target.bytes, true);
                if (ModelDownloader.sha256(target, cancel).equals(step.target.sha256)) continue;
                remove(target, "Cannot remove damaged model: " + step.target.path);
            }
        }
        // Taken after the verification pass so damaged targets are rebuilt and stages whose
        // targets all survived are skipped.
        List<Stage> pending = pendingStages();
        Set<String> retainedSources = new HashSet<>();
        long transferred = 0, total = 0;
        for (Stage stage : pending) {
            if (stage.source != null) {
                retainedSources.add(stage.source.path);
                total += stage.source.bytes;
            }
        }
        // Sources not needed by the current plan are removed.
        for (ModelDownloader.Entry source : sources) {
            if (!retainedSources.contains(source.path)) removeSource(source);
        }
        // Checked after unneeded sources are deleted, so their space counts as free.
        if (root.getUsableSpace() < estimate(pending).requiredFreeBytes) {
            throw new IOException("Not enough storage for offline setup");
        }
        // Keeps the total at least 1 when only sourceless stages are pending and the byte total is
        // 0.
        long totalProgress = Math.max(1, total);
        Set<String> changed = new LinkedHashSet<>();
        for (Stage stage : pending) {
            check(cancel);
            ModelDownloader.Entry source = stage.source;
            File sourceFile = null;
            if (source != null) {
                // Only one source and its partial transfer need storage at any moment.
                active = downloader(source);
                // Progress combines the bytes of earlier sources with the bytes of this one; a
                // verifying report carries only the base.
                final long base = transferred;
                try {
                    // Example: with 300 bytes of earlier sources done, a report of 50 becomes 350
                    // of the total.
                    active.download(cancel, (value, ignored, verifying) ->
                            progress.update(base + (verifying ? 0 : value), totalProgress,
                                    verifying));
                } finally {
                    active = null;
                }
                transferred += source.bytes;
                sourceFile = file(source.path);
            }
            // The source is opened as an archive only when some step in the stage extracts from
            // it.
            boolean needsArchive = false;
            for (Step candidate : stage.targets) {
                if (candidate.operation.equals("zip")) {
                    needsArchive = true;
                    break;
                }
            }
            // Java accepts a null try-with-resources resource and skips closing it.
            try (ZipFile archive = needsArchive ? new ZipFile(sourceFile) : null) {
                for (Step step : stage.targets) {
                    check(cancel);
                    progress.update(transferred, totalProgress, true);
                    // Each target is added to changed as it is installed, so the returned set
                    // holds only outputs written by this call.
                    install(step, sourceFile, archive, stage.moveLastSource(step), cancel);
                    changed.add(step.target.path);
                }
            }
            // After a rename the source is already gone, and remove skips missing files.
            if (source != null) removeSource(source);
        }
        check(cancel);
        // Size-only final check over every step.
        if (!allPresent()) {
            throw new IOException("Model setup incomplete");
        }
        progress.update(totalProgress, totalProgress, false);
        return changed;
    }

    /**
     * Writes one target through its .assembling sibling and renames it over the output only after
     * the operation finishes and no cancel is pending.
     */
    private void install(Step step, File source, ZipFile archive, boolean moveSource,
            AtomicBoolean cancel) throws Exception {
        File output = file(step.target.path);
        File parent = output.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create model directory");
        }
        // The rename is not hash-checked here; moveLastSource already required the source's size
        // and hash to equal the target's.
        if (moveSource) {
            Files.move(source.toPath(), output.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        File temporary = partial(output);
        try {
            switch (step.operation) {
                case "zip" -> {
                    ZipEntry entry = archive.getEntry(step.member);
                    if (entry == null || entry.isDirectory()) {
                        throw new IOException("Model archive entry missing");
                    }
                    try (InputStream input = archive.getInputStream(entry)) {
                        copy(input, temporary, step.target, cancel);
                    }
                }
                case "patch" -> {
                    try (InputStream patch = assets.open(step.asset)) {
                        ModelPatch.apply(source, patch, temporary, step.target.bytes,
                                step.target.sha256, cancel);
                    }
                }
                case "asset" -> {
                    try (InputStream input = assets.open(step.asset)) {
                        copy(input, temporary, step.target, cancel);
                    }
                }
                case "copy" -> {
                    try (InputStream input = new FileInputStream(source)) {
                        copy(input, temporary, step.target, cancel);
                    }
                }
                default -> throw new IOException("Unsupported model setup operation");
            }
            check(cancel);
            Files.move(temporary.toPath(), output.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // On success the rename has already moved the temporary file; on failure it is
            // deleted, or marked for deletion at exit if that fails.
            if (temporary.exists() && !temporary.delete()) temporary.deleteOnExit();
        }
    }

    /**
     * Streams in 64 KiB buffers, hashing and writing together, then demands an exact size and
     * lowercase-hex SHA-256 match.
     */
    private static void copy(
            InputStream input, File target, ModelDownloader.Entry expected, AtomicBoolean cancel)
            throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[1 << 16];
        long bytes = 0;
        try (FileOutputStream output = new FileOutputStream(target)) {
            for (int count; (count = input.read(buffer)) != -1;) {
                check(cancel);
                bytes += count;
                // Stops as soon as the input runs past the expected size, before writing the
                // excess.
                if (bytes > expected.bytes) {
                    throw new IOException("Unexpected model size");
                }
                digest.update(buffer, 0, count);
                output.write(buffer, 0, count);
            }
            // Flushes the data to the device before the caller renames the file into place.
            output.getFD().sync();
        }
        StringBuilder actual = new StringBuilder();
        for (byte value : digest.digest()) {
            actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        if (bytes != expected.bytes || !actual.toString().equals(expected.sha256)) {
            throw new IOException("Model checksum mismatch: " + expected.path);
        }
    }
}
