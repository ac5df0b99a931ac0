/*
 * Keeps receipts for model files checked against an expected size and SHA. verify passes the file
 * to FileVerification together with a SharedPreferences-backed receipt store and the stamp
 * function. hasReceipt then needs only a stat comparison, without reading the file, to see whether
 * the stored stamp still matches.
 */
package com.talrivia.milmmtpilot;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.system.Os;
import android.system.StructStat;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

final class VerifiedModels {
    private final SharedPreferences receipts;

    VerifiedModels(Context context) {
        // A process whose name ends in ":speech" gets its own preferences file, so the speech
        // process and the main process keep separate receipts.
        String process = Application.getProcessName();
        receipts = context.getSharedPreferences(
                "verified-models-v1-" +
                        (process.endsWith(":speech") ? "speech" : "main"),
                Context.MODE_PRIVATE);
    }

    /** File identity from device, inode, size, modification and change times. */
    private static String stamp(File file) throws Exception {
        // Replacing, rewriting, resizing or changing the metadata of the file alters the inode,
        // the size or a timestamp, so the stored stamp no longer matches.
        StructStat status = Os.stat(file.getAbsolutePath());
        return status.st_dev + ":" + status.st_ino + ":" +
                status.st_size + ":" + file.lastModified() + ":" +
                status.st_ctime;
    }

    boolean hasReceipt(File file, long size, String sha) throws Exception {
        // The key is the canonical path plus ":" plus the hash, so a receipt counts only for that
        // path and expected hash. A missing entry reads as "", which never equals a non-empty
        // stamp.
        return file.isFile() && file.length() == size &&
                stamp(file).equals(receipts.getString(
                        file.getCanonicalPath() + ":" + sha, ""));
    }

    void verify(File file, long size, String sha, AtomicBoolean cancelled)
            throws Exception {
        FileVerification.verify(file, size, sha, cancelled,
                new FileVerification.Receipts() {
                    @Override public String get(String key) {
                        return receipts.getString(key, "");
                    }
                    @Override public void put(String key, String value) {
                        // apply() writes in the background, so a receipt may not yet be on disk if
                        // the process dies right away.
                        receipts.edit().putString(key, value).apply();
                    }
                }, VerifiedModels::stamp);
    }
}
