/*
 * Starts MainActivity under Robolectric with Device and ModelHost running, then answers the model
 * setup dialog shown at launch. Accepting must run ModelDownloadService to success, with the
 * status text showing the service's final message and the requested models ready. Declining must
 * show the setup-required string both at once and after a translate attempt, with the models still
 * not ready.
 */
package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ModelSetupTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Device.start();
        ModelHost.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void acceptDownloadsEveryModelThroughTheService() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait also requires the status text to equal the final message, so the activity has
        // shown the result and not an earlier progress line.
        assertTrue(Device.waitFor(() -> ModelDownloadService.state() != null
                && !ModelDownloadService.state().running
                && activity.ui.status.getText().toString().equals(ModelDownloadService.state().message), 120_000));
        assertTrue(ModelDownloadService.state().success);
        assertTrue(BundledModels.requestedDownload(RuntimeEnvironment.getApplication()).ready());
    }

    @Test
    public void laterStartsWithoutModelsAndTranslationSaysSo() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        String missing = activity.getString(R.string.model_setup_required);
        assertTrue(Device.waitFor(() -> missing.equals(activity.ui.status.getText().toString()), 5_000));
        activity.ui.input.setText("قطار ساعت ۸ صبح حرکت می‌کند.");
        activity.ui.translate.performClick();
        assertTrue(Device.waitFor(() -> missing.equals(activity.ui.status.getText().toString()), 30_000));
        assertFalse(BundledModels.requestedDownload(RuntimeEnvironment.getApplication()).ready());
    }
}
