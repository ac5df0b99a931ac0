/*
 * Drives translation through MainActivity. Typed Persian text goes through the server into the
 * output and the history, and the classic look also speaks the result. Swap switches direction and
 * translates the input at once, stop cancels, and blank input only shows a message. After each
 * test the controller is paused, stopped and destroyed, so no activity outlives its test.
 */
package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TranslateTest {
    private ActivityController<MainActivity> controller;
    private TranslatorUi ui;

    @Before
    public void start() throws Exception {
        Device.start();
        Device.installModels();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ui = controller.get().ui;
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /**
     * The end of a translation is detected by the stop button hiding, waited for up to 120 s.
     */
    private void translate(String text) throws Exception {
        ui.input.setText(text);
        ui.translate.performClick();
        assertTrue(Device.waitFor(() -> ui.stop.getVisibility() != View.VISIBLE, 120_000));
    }

    @Test
    public void persianToArabicGoesThroughTheServer() throws Exception {
        String text = "قطار ساعت ۸ صبح حرکت می‌کند.";
        translate(text);
        assertEquals("ترجمه آماده است", ui.status.getText().toString());
        // The stand-in server answers with the prompt's user turn.
        assertEquals(text, ui.output.getText().toString());
        assertTrue(controller.get().history().toString().contains(text));
        // The neon look translates without speaking, so no clip plays.
        assertEquals(0, DeviceAudio.played.size());
    }

    @Test
    public void classicButtonSpeaksTheTranslation() throws Exception {
        // switchAppearance rebuilds the ui, so the field is reread once neon turns false; in this
        // look translating also speaks.
        ui.switchAppearance();
        assertTrue(Device.waitFor(() -> !controller.get().ui.neon, 10_000));
        ui = controller.get().ui;
        translate("فردا به کربلا می‌روم.");
        assertEquals("پخش شد.", ui.status.getText().toString());
        assertTrue(DeviceAudio.played.size() > 0);
    }

    @Test
    public void swapTranslatesArabicToPersian() throws Exception {
        // Swap with text already in the input starts an Arabic-to-Persian translation right away.
        ui.input.setText("القطار يغادر في الساعة الثامنة صباحاً.");
        ui.swap.performClick();
        assertEquals(LanguagePair.BUTTON, ui.source.getText().toString());
        assertTrue(Device.waitFor(() -> ui.stop.getVisibility() != View.VISIBLE, 120_000));
        assertEquals("القطار يغادر في الساعة الثامنة صباحاً.", ui.output.getText().toString());
        assertEquals("ترجمه آماده است", ui.status.getText().toString());
    }

    @Test
    public void stopCancelsTheTranslation() throws Exception {
        // The output is captured before translating, so stopping must leave the earlier text
        // untouched.
        String placeholder = ui.output.getText().toString();
        ui.input.setText("قطار ساعت ۸ صبح حرکت می‌کند.");
        ui.translate.performClick();
        ui.stop.performClick();
        assertTrue(Device.waitFor(() -> ui.stop.getVisibility() != View.VISIBLE, 120_000));
        assertEquals("متوقف شد.", ui.status.getText().toString());
        assertEquals(placeholder, ui.output.getText().toString());
    }

    @Test
    public void emptyInputOnlySaysSo() {
        // For whitespace-only input the stop button stays GONE and no wait is needed, because no
        // work starts.
        ui.input.setText("  ");
        ui.translate.performClick();
        assertEquals(View.GONE, ui.stop.getVisibility());
        assertEquals("ابتدا متنی بنویسید یا صحبت کنید.", ui.status.getText().toString());
    }
}
