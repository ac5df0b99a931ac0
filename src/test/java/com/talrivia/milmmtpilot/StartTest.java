/*
 * Checks a launch where the device helpers start but no models are installed. The neon look shows,
 * the language buttons show Persian and the pair's target label, the translate button is visible,
 * and the latest dialog is the model setup dialog.
 */
package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTheDashboardAndOffersTheModelSetup() throws Exception {
        Device.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TranslatorUi ui = activity.ui;
        assertTrue(ui.neon);
        assertEquals("فارسی", ui.source.getText().toString());
        assertEquals(LanguagePair.BUTTON, ui.target.getText().toString());
        assertEquals(View.VISIBLE, ui.translate.getVisibility());
        AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(setup);
        assertEquals(activity.getString(R.string.model_setup_title), org.robolectric.Shadows.shadowOf(setup).getTitle());
    }
}
