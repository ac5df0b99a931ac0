/*
 * Drives MainActivity's TranslatorUi through its phrases and history lists. choose clicks a list
 * button and picks the item by its shown text. It then waits up to 60 s for the stop button to be
 * hidden before the test reads the fields. A phrase row from IraqiPhrases.ROWS gives column 1 for
 * column 0, and after a swap gives column 0 for column 2. A history entry restores the input, the
 * output and the source language.
 */
package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PhrasesHistoryTest {
    private TranslatorUi ui;

    @Before
    public void start() {
        Device.start();
        ui = Robolectric.buildActivity(MainActivity.class).setup().get().ui;
    }

    /** Opens a list through the button and chooses the item with the given text. */
    private void choose(View button, String item) throws Exception {
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf(item);
        // The item text doubles as the failure message, so a missing entry is named in the report.
        assertTrue(item, index >= 0);
        shadowOf(dialog).clickOnItem(index);
        Device.waitFor(() -> ui.stop.getVisibility() != View.VISIBLE, 60_000);
    }

    @Test
    public void phraseGivesItsRowInBothDirections() throws Exception {
        String[] row = IraqiPhrases.ROWS[1];
        choose(ui.phrases, row[0]);
        assertEquals(row[1], ui.output.getText().toString());
        assertTrue(ui.engineNote.getText().toString().contains(LanguagePair.DIALECT_NOTE));
        ui.input.setText("");
        ui.swap.performClick();
        choose(ui.phrases, row[2]);
        assertEquals(row[0], ui.output.getText().toString());
    }

    @Test
    public void historyReopensAnEntryWithItsDirection() throws Exception {
        String[] row = IraqiPhrases.ROWS[2];
        choose(ui.phrases, row[0]);
        ui.swap.performClick();
        ui.input.setText("");
        // History labels join input and output with " ← ". Choosing one after a swap must bring
        // back the Persian source side with both texts.
        choose(ui.history, row[0] + " ← " + row[1]);
        assertEquals("فارسی", ui.source.getText().toString());
        assertEquals(row[0], ui.input.getText().toString());
        assertEquals(row[1], ui.output.getText().toString());
    }
}
