/*
 * Tests BundledModels' manifest rules by giving it a context whose assets hold nothing but a
 * chosen download-models.json. Accepted manifests are checked through downloadable, needsDownload
 * and bundled, and rejected ones by the message of the cause wrapped in the constructor's
 * IllegalStateException. Both the plain form with base_urls and the version 2 form with sources
 * and per-file operations are covered.
 */
package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BundledModelsTest {
    /**
     * One file entry left unclosed, so each manifest can either close it with "}" or append more
     * fields first.
     */
    private static final String FILE =
            "{\"path\":\"m/a.bin\",\"bytes\":3,\"sha256\":\"" + "0".repeat(64) + "\"";

    /** A context whose assets hold only the given download manifest (none when null). */
    private static Context manifest(String json) throws Exception {
        File apk = File.createTempFile("assets", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry(
                    "assets/" + (json == null ? "none" : "download-models.json")));
            if (json != null) zip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public Context getApplicationContext() { return this; }
            @Override public AssetManager getAssets() { return assets; }
        };
    }

    /**
     * Returns the cause's message, which is where each rule's wording is asserted.
     */
    private static String failure(String json) {
        return assertThrows(IllegalStateException.class,
                () -> new BundledModels(manifest(json))).getCause().getMessage();
    }

    @Test public void downloadManifestRules() throws Exception {
        // An HTTPS base URL with one file is both downloadable and in need of download.
        BundledModels plain = new BundledModels(manifest(
                "{\"base_urls\":[\"https://h/\"],\"files\":[" + FILE + "}]}"));
        assertTrue(plain.downloadable());
        assertTrue(plain.needsDownload());
        // Without any manifest nothing counts as bundled.
        assertFalse(new BundledModels(manifest(null)).bundled());

        assertEquals("Model downloads must use HTTPS",
                failure("{\"base_urls\":[\"http://h/\"],\"files\":[" + FILE + "}]}"));
        assertEquals("Empty model download list",
                failure("{\"base_urls\":[\"https://h/\"],\"files\":[]}"));
        // Files without base_urls fail with the same message as an empty files list.
        assertEquals("Empty model download list", failure("{\"files\":[" + FILE + "}]}"));
        // The placeholders are, in order, the file's operation, its asset path and the source URL.
        String v2 = "{\"version\":2,\"files\":[" + FILE
                + ",\"operation\":\"%s\",\"asset\":\"%s\"}],\"sources\":[{\"path\":\"s.bin\","
                + "\"bytes\":3,\"sha256\":\"" + "0".repeat(64) + "\",\"urls\":[\"%s\"]}]}";
        assertTrue(new BundledModels(manifest(String.format(v2, "copy", "", "https://h/s")))
                .needsDownload());
        assertEquals("Model downloads must use HTTPS",
                failure(String.format(v2, "copy", "", "http://h/s")));
        // Rejected asset paths: a parent step, an absolute path, and one holding a backslash once
        // the JSON escape is read.
        for (String asset : new String[] {"../a", "/a", "a\\\\b"}) {
            assertEquals("Invalid setup asset",
                    failure(String.format(v2, "asset", asset, "https://h/s")));
        }
    }
}
