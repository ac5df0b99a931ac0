/*
 * Tests how VerifiedModels.verify combines a full hash with a stored receipt. A verify cancelled
 * before hashing throws "Stopped" and stores no receipt, a successful one stores a receipt, and a
 * later verify with a valid receipt does not hash. A wrong expected size, or content changed
 * behind an updated modification time, fails with ModelIntegrityException, and the receipt is then
 * gone.
 */
package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileVerificationTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void hashesOnceThenTrustsReceiptUntilFileChanges() throws Exception {
        File file = folder.newFile("model.onnx");
        Files.write(file.toPath(), "model weights".getBytes("UTF-8"));
        // The expected hash comes from the file's real bytes, so only later changes can cause a
        // mismatch.
        String sha = ModelDownloader.sha256(file, new AtomicBoolean());
        VerifiedModels models = new VerifiedModels(RuntimeEnvironment.getApplication());

        try {
            // The stop flag is set before any receipt exists, so hashing has to run and notices
            // it.
            models.verify(file, file.length(), sha, new AtomicBoolean(true));
            fail("hashed while cancelled");
        } catch (InterruptedException expected) {
            assertEquals("Stopped", expected.getMessage());
        }
        assertFalse(models.hasReceipt(file, file.length(), sha));

        models.verify(file, file.length(), sha, new AtomicBoolean());
        assertTrue(models.hasReceipt(file, file.length(), sha));
        // With a valid receipt no hashing happens, so a stop request is never noticed.
        models.verify(file, file.length(), sha, new AtomicBoolean(true));

        try {
            // A receipt does not cover a different expected size.
            models.verify(file, file.length() + 1, sha, new AtomicBoolean());
            fail("wrong size accepted");
        } catch (ModelIntegrityException expected) {
            assertEquals(file, expected.file);
        }

        long modified = file.lastModified();
        try (RandomAccessFile damaged = new RandomAccessFile(file, "rw")) {
            // Overwrites the first byte with a different value, keeping the length unchanged, so
            // only the hash can tell.
            damaged.write('M' ^ 1);
        }
        // The later modification time is what makes hasReceipt reject the old receipt below.
        assertTrue(file.setLastModified(modified + 2000));
        assertFalse(models.hasReceipt(file, file.length(), sha));
        try {
            models.verify(file, file.length(), sha, new AtomicBoolean());
            fail("damaged file accepted");
        } catch (ModelIntegrityException expected) {
            assertEquals(file, expected.file);
        }
        // A failed verify leaves no receipt behind.
        assertFalse(models.hasReceipt(file, file.length(), sha));
    }
}
