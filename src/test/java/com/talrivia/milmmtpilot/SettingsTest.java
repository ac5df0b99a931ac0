/*
 * Drives the settings menu of MainActivity under Robolectric and checks five entries: appearance
 * switch (0), model check (2), offline check (3), diagnostics report (5) and clear (6). Before
 * each test the device helpers start, the models are installed and the activity is built. Each
 * choice clicks the settings button, picks an item in the latest dialog and waits until the stop
 * button is hidden, which marks the end of the work that entry started.
 */
package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The ui is read through controller.get() after each choice, because the appearance switch
     * replaces the ui object.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        Device.start();
        Device.installModels();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Opens the settings menu and chooses its entry at index. */
    private void choose(int index) throws Exception {
        controller.get().ui.settings.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        // Waits up to 120 s; the result of waitFor is not asserted here.
        Device.waitFor(() -> controller.get().ui.stop.getVisibility() != View.VISIBLE, 120_000);
    }

    @Test
    public void appearanceSwitchRebuildsTheOtherLookWithItsState() throws Exception {
        // Text typed before the switch must survive into the rebuilt ui; neon becomes false
        // because the start look is neon.
        controller.get().ui.input.setText("سلام");
        choose(0);
        TranslatorUi ui = controller.get().ui;
        assertFalse(ui.neon);
        assertEquals("سلام", ui.input.getText().toString());
    }

    @Test
    public void offlineCheckWritesOneResultPerCheck() throws Exception {
        choose(3);
        // The file must hold one JSON record per LanguagePair.CHECKS entry, and the first record's
        // translation must equal the third column of the first check.
        JSONArray results = new JSONArray(new String(Files.readAllBytes(new File(
                controller.get().getFilesDir(), "runs/offline-translation.json").toPath()),
                StandardCharsets.UTF_8));
        assertEquals(LanguagePair.CHECKS.length, results.length());
        assertEquals(LanguagePair.CHECKS[0][2], results.getJSONObject(0).getString("translation"));
    }

    @Test
    public void reportHoldsBothStoresAndClearEmptiesThem() throws Exception {
        MainActivity activity = controller.get();
        // One stage goes to the main diagnostics store and one is written straight to the speech
        // store file. The report must show both plus the version line. The dialog is dismissed
        // before choosing clear, after which neither stage remains.
        RuntimeDiagnostics.stage(activity, "main-stage");
        Files.write(new File(activity.getFilesDir(), "diagnostics-speech.txt").toPath(),
                "speech-stage".getBytes(StandardCharsets.UTF_8));
        choose(5);
        String report = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(report.contains("main-stage") && report.contains("speech-stage"));
        assertTrue(report.contains("Version: 1.0\n"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        choose(6);
        report = RuntimeDiagnostics.report(activity);
        assertFalse(report.contains("main-stage") || report.contains("speech-stage"));
    }

    @Test
    public void modelCheckFindsADamagedFileAndRepairsIt() throws Exception {
        ModelHost.start();
        // Flipping the lowest bit of the first byte changes the content but not the size, so only
        // a content check can find it. The repair dialog must name the file, confirming it runs
        // the repair, and a second check then reports every model whole.
        File voice = new File(controller.get().getExternalFilesDir(null), "models/tts/ar-male/model.onnx");
        byte[] bytes = Files.readAllBytes(voice.toPath());
        bytes[0] ^= 1;
        Files.write(voice.toPath(), bytes);
        choose(2);
        android.app.AlertDialog repair = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(repair).getMessage().toString().contains("model.onnx"));
        repair.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Device.waitFor(() -> controller.get().ui.stop.getVisibility() != View.VISIBLE, 120_000));
        assertEquals("مدل‌ها ترمیم شدند.", controller.get().ui.status.getText().toString());
        choose(2);
        assertEquals("همهٔ مدل‌ها سالم هستند.", controller.get().ui.status.getText().toString());
    }
}
