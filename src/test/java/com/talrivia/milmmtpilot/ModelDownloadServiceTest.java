/*
 * Drives ModelDownloadService under Robolectric against ModelHost, taking sources and files from
 * the download-models.json asset. start launches the service with a transfer id. finish repeatedly
 * idles the main looper until the static state reports that id as no longer running. The first
 * test cancels a transfer part way through, then restarts it. It checks that the restart asks for
 * only the missing range and that every file ends with its manifest SHA-256. The second test makes
 * the host corrupt the first source and checks that neither the target nor the partial file
 * remains.
 */
package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelDownloadServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ModelHost host;
    private JSONObject manifest;
    private File root;

    @Before public void setUp() throws Exception {
        host = ModelHost.start();
        try (InputStream input = context.getAssets().open("download-models.json")) {
            manifest = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        root = context.getExternalFilesDir(null);
    }

    private void start(long id) {
        Intent intent = new Intent(context, ModelDownloadService.class).putExtra("transfer_id", id);
        // create runs the service's onCreate and startCommand then runs onStartCommand with the
        // intent, in the order a real start uses.
        Robolectric.buildService(ModelDownloadService.class, intent).create().startCommand(0, 1);
    }

    private ModelDownloadService.State finish(long id) throws Exception {
        // Sixty seconds in nanoseconds; nanoTime is used because it does not jump with wall-clock
        // changes.
        long deadline = System.nanoTime() + 60_000_000_000L;
        for (ModelDownloadService.State state; ; Thread.sleep(10)) {
            // Idling lets any work posted to the main thread run before the state is read.
            shadowOf(Looper.getMainLooper()).idle();
            state = ModelDownloadService.state();
            // Matching the id keeps a finished state from an earlier transfer, such as id 1 while
            // waiting for 2, from ending the wait.
            if (state != null && state.id == id && !state.running) return state;
            assertTrue("download did not finish", System.nanoTime() < deadline);
        }
    }

    /** The first source: its host path and its partial download file. */
    private String hostPath() throws Exception {
        return manifest.getJSONArray("sources").getJSONObject(0).getJSONArray("urls").getString(0)
                .replace("https://127.0.0.1:47443/", "");
    }

    private File partial() throws Exception {
        return new File(root, manifest.getJSONArray("sources").getJSONObject(0).getString("path")
                + ModelDownloader.PARTIAL_SUFFIX);
    }

    @Test public void stoppedDownloadResumesAndInstallsEveryFile() throws Exception {
        BundledModels models = BundledModels.requestedDownload(context);
        assertTrue(models.needsDownload());
        host.hold = hostPath();
        start(1);
        long deadline = System.nanoTime() + 30_000_000_000L;
        // Waits until some bytes of the first source reach the partial file, so the cancel lands
        // during the transfer.
        while (partial().length() == 0) {
            assertTrue(System.nanoTime() < deadline);
            Thread.sleep(10);
        }
        // Stopped during the host's pause; the second start resumes after the kept bytes.
        ModelDownloadService.cancel();
        // hold is cleared before waiting, so the restarted transfer is not held as well.
        host.hold = null;
        assertFalse(finish(1).success);
        long kept = partial().length();
        assertTrue(kept > 0);
        start(2);
        assertTrue(finish(2).success);
        long bytes = manifest.getJSONArray("sources").getJSONObject(0).getLong("bytes");
        // HTTP ranges are inclusive, so with kept 1000 and bytes 5000 the expected request is
        // "path bytes=1000-4999".
        assertTrue(host.requests.contains(hostPath() + " bytes=" + kept + "-" + (bytes - 1)));
        for (int i = 0; i < manifest.getJSONArray("files").length(); i++) {
            JSONObject file = manifest.getJSONArray("files").getJSONObject(i);
            assertEquals(file.getString("sha256"), ModelDownloader.sha256(
                    new File(root, file.getString("path")), new AtomicBoolean()));
        }
        // models was built before the download, so it must re-check the disk before ready can
        // report true.
        models.refreshReady();
        assertTrue(models.ready());
    }

    @Test public void wrongHashFailsWithoutDamagedFile() throws Exception {
        host.corrupt.add(hostPath());
        try {
            start(3);
            assertFalse(finish(3).success);
        } finally {
            // Runs even when an assertion fails, so the corrupted answer does not outlast this
            // test.
            host.corrupt.clear();
        }
        String target = manifest.getJSONArray("files").getJSONObject(0).getString("path");
        // With a bad hash, both the final file and its partial are gone, so no damaged bytes are
        // kept for a later resume.
        assertFalse(new File(root, target).exists());
        assertFalse(partial().exists());
        assertFalse(BundledModels.requestedDownload(context).ready());
    }
}
