package com.talrivia.milmmtpilot;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hashes a model file once and keeps a receipt under "canonical path:sha256" holding the file's
 * stamp. While the stored stamp equals the current one, the file is trusted without hashing.
 */
final class FileVerification {
    interface Receipts {
        String get(String key);
        void put(String key, String value);
    }

    interface Stamp {
        String of(File file) throws Exception;
    }

    private FileVerification() {}

    static void verify(File file, long size, String sha, AtomicBoolean cancelled,
                       Receipts receipts, Stamp stamp) throws Exception {
        if (!file.isFile() || file.length() != size) {
            throw new ModelIntegrityException(file, "Model size mismatch: " + file.getName());
        }
        String key = file.getCanonicalPath() + ":" + sha;
        // The stamp is taken before hashing, so a change during the hash leaves a stale receipt
        // that fails the next comparison.
        String current = stamp.of(file);
        if (current.equals(receipts.get(key))) return;
        if (!ModelDownloader.sha256(file, cancelled).equals(sha)) {
            throw new ModelIntegrityException(file, "Model checksum mismatch: " + file.getName());
        }
        receipts.put(key, current);
    }
}
