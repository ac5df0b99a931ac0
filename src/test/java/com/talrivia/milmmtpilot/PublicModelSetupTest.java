/*
 * Tests PublicModelSetup, which builds model files in stages from downloaded sources and a bundled
 * asset. setup lists three steps asset first, but they are built zip, copy, then asset: a.bin from
 * member "a" of pack.zip, c.bin from c.src, and b.bin through the asset opener. The sources point
 * at port 1 on loopback, so the download tests place them on disk beforehand. The tests cover the
 * size estimate and assembly with sources removed afterwards. They also cover failures for a wrong
 * zip member, altered asset bytes, and a copy step naming an unknown source.
 */
package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class PublicModelSetupTest {
    private static final byte[] A = "a-model".getBytes(), B = "b-voice".getBytes(),
            C = new byte[200];

    private static ModelDownloader.Entry entry(String path, byte[] data, String... urls)
            throws Exception {
        // The entry's hash is the lowercase hex SHA-256 of data, and its size is data.length.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        return new ModelDownloader.Entry(path, data.length, sha, List.of(urls));
    }

    private static byte[] zip(String member, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(member));
            zip.write(data);
        }
        return bytes.toByteArray();
    }

    /** Stage 1: a.bin from pack.zip; 2: c.bin, a plain copy of c.src; last: b.bin, an asset. */
    private static PublicModelSetup setup(File root, byte[] pack, byte[] asset) throws Exception {
        ModelDownloader.Entry zip = entry("src/pack.zip", pack, "https://127.0.0.1:1/pack.zip");
        ModelDownloader.Entry source = entry("src/c.src", C, "https://127.0.0.1:1/c.src");
        List<PublicModelSetup.Step> steps = List.of(
                new PublicModelSetup.Step(entry("m/b.bin", B), "", "asset", "b.asset", ""),
                new PublicModelSetup.Step(entry("m/a.bin", A), "src/pack.zip", "zip", "", "a"),
                new PublicModelSetup.Step(entry("m/c.bin", C), "src/c.src", "copy", "", ""));
        return new PublicModelSetup(root, steps, List.of(zip, source),
                name -> new ByteArrayInputStream(asset));
    }

    @Test public void estimateFollowsStages() throws Exception {
        File root = Files.createTempDirectory("setup").toFile();
        byte[] pack = zip("a", A);
        PublicModelSetup setup = setup(root, pack, B);
        // Peak: a.bin and c.src together with b.bin; c.bin takes c.src by rename.
        long peak = Math.max(pack.length + A.length, A.length + C.length + B.length);
        PublicModelSetup.Estimate estimate = setup.estimate();
        // Nothing is on disk yet, so both sources count in full: pack.length + 200. b.bin comes
        // from an asset and adds nothing.
        assertEquals(pack.length + C.length, estimate.remainingBytes);
        // The margin is added on top of the peak disk use.
        assertEquals(peak + PublicModelSetup.STORAGE_MARGIN_BYTES, estimate.requiredFreeBytes);

        new File(root, "src").mkdirs();
        Files.write(new File(root, "src/c.src.download").toPath(), new byte[50]);
        // The 50 bytes already in c.src.download count as held, so remaining drops by exactly 50.
        assertEquals(pack.length + C.length - 50, setup.remainingBytes());
    }

    @Test public void downloadAssemblesZipCopyAndAsset() throws Exception {
        File root = Files.createTempDirectory("setup").toFile();
        byte[] pack = zip("a", A);
        new File(root, "src").mkdirs();
        // Sources already on disk are only hashed, so no request is made.
        Files.write(new File(root, "src/pack.zip").toPath(), pack);
        Files.write(new File(root, "src/c.src").toPath(), C);
        PublicModelSetup setup = setup(root, pack, B);
        assertFalse(setup.allPresent());

        // Results follow stage order a, c, b, not the order in which the steps were listed.
        assertEquals(List.of("m/a.bin", "m/c.bin", "m/b.bin"),
                new ArrayList<>(setup.download(new AtomicBoolean(), (a, b, c) -> { })));
        assertArrayEquals(A, Files.readAllBytes(new File(root, "m/a.bin").toPath()));
        assertArrayEquals(B, Files.readAllBytes(new File(root, "m/b.bin").toPath()));
        assertArrayEquals(C, Files.readAllBytes(new File(root, "m/c.bin").toPath()));
        // Both sources are removed once their outputs are in place.
        assertFalse(new File(root, "src/pack.zip").exists());
        assertFalse(new File(root, "src/c.src").exists());
        assertTrue(setup.allPresent());
        // With everything present, no space is required, and the margin is not added either.
        assertEquals(0, setup.estimate().requiredFreeBytes);
    }

    @Test public void badMemberAssetOrSourceFails() throws Exception {
        File root = Files.createTempDirectory("setup").toFile();
        new File(root, "src").mkdirs();
        // The archive holds a member named "other", so the step's member "a" is absent.
        byte[] pack = zip("other", A);
        Files.write(new File(root, "src/pack.zip").toPath(), pack);
        Exception missing = assertThrows(IOException.class, () -> setup(root, pack, B)
                .download(new AtomicBoolean(), (a, b, c) -> { }));
        assertEquals("Model archive entry missing", missing.getMessage());

        // The zip and copy stages are done; only the asset, with altered bytes, is left.
        File good = Files.createTempDirectory("setup").toFile();
        new File(good, "src").mkdirs();
        byte[] right = zip("a", A);
        Files.write(new File(good, "src/pack.zip").toPath(), right);
        Files.write(new File(good, "src/c.src").toPath(), C);
        Exception damaged = assertThrows(IOException.class, () -> setup(good, right,
                "b-voicX".getBytes()).download(new AtomicBoolean(), (a, b, c) -> { }));
        // The asset's assembled bytes are hashed before install, and on a mismatch neither the
        // final file nor its .assembling file remains.
        assertEquals("Model checksum mismatch: m/b.bin", damaged.getMessage());
        assertFalse(new File(good, "m/b.bin").exists());
        assertFalse(new File(good, "m/b.bin.assembling").exists());

        // The copy step names the source "nowhere", which is not in the empty sources list, so the
        // constructor rejects it.
        assertThrows(IllegalArgumentException.class, () -> new PublicModelSetup(root,
                List.of(new PublicModelSetup.Step(entry("m/a.bin", A), "nowhere", "copy", "", "")),
                List.of(), name -> null));
    }
}
