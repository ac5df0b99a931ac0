/*
 * The launcher: starts MainActivity under Robolectric on the stand-in device (Device), performs
 * the user actions given on the command line, then prints the texts on screen and saves a PNG of
 * the screen. Actions, in order:
 *   type TEXT      puts TEXT in the input field
 *   tap LABEL      taps the button (or icon, by its description) labelled LABEL, in the open
 *                  dialog first, else on the screen
 *   choose TEXT    chooses the item TEXT in the open dialog's list
 *   say FILE.wav   taps record, speaks FILE into the microphone, then taps record again
 *   wait SECONDS   lets the app run for SECONDS
 *   push FILE PATH copies FILE of this machine to PATH in the app's external files folder
 *   pull PATH FILE copies PATH in the app's files folder to FILE of this machine
 * Options: --models installs the stand-in models before the start, as a finished download
 * would; --screen FILE.png names the screenshot (default target/screen.png).
 */
package com.talrivia.milmmtpilot;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-mdpi")
public class Launcher {
    private static final String SEPARATOR = "\u001f";
    private static final long IDLE_LIMIT_MS = 300_000;

    public static void main(String[] args) {
        System.setProperty("launcher.args", String.join(SEPARATOR, args));
        Result result = new JUnitCore().run(Launcher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private ActivityController<MainActivity> controller;

    @Test
    public void launch() throws Exception {
        List<String> args = Arrays.asList(System.getProperty("launcher.args", "").split(SEPARATOR, -1));
        String screen = "target/screen.png";
        Device.start();
        ModelHost.start();
        if (args.contains("--models")) Device.installModels();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        for (int i = 0; i < args.size(); i++) {
            String verb = args.get(i);
            if (verb.isEmpty() || verb.equals("--models")) continue;
            String value = args.get(++i);
            System.out.println("> " + verb + " " + value);
            switch (verb) {
                case "--screen": screen = value; break;
                case "type": activity().ui.input.setText(value); break;
                case "tap": tap(value); break;
                case "choose": choose(value); break;
                case "say": say(new File(value)); break;
                case "wait": Device.waitFor(() -> false, (long) (Double.parseDouble(value) * 1000)); break;
                case "push": copy(new File(value), new File(activity().getExternalFilesDir(null), args.get(++i))); break;
                case "pull": copy(new File(activity().getFilesDir(), value), new File(args.get(++i))); break;
                default: throw new IllegalArgumentException("Unknown action: " + verb);
            }
            idle();
        }
        print();
        save(new File(screen));
    }

    private MainActivity activity() {
        return controller.get();
    }

    /** Waits until nothing runs: the stop button is hidden again. */
    private void idle() throws InterruptedException {
        Device.waitFor(() -> {
            Device.answerPermissions(activity());
            return activity().ui.stop.getVisibility() != View.VISIBLE;
        }, IDLE_LIMIT_MS);
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void tap(String label) {
        AlertDialog dialog = dialog();
        View view = dialog == null ? null : find(dialog.getWindow().getDecorView(), label);
        if (view == null) view = find(activity().getWindow().getDecorView(), label);
        if (view == null) throw new IllegalArgumentException("Nothing to tap labelled " + label);
        view.performClick();
    }

    /** The open dialog's list items, or null when it has no list. */
    private static CharSequence[] items(AlertDialog dialog) {
        return dialog.getListView() == null ? null : shadowOf(dialog).getItems();
    }

    /** Makes the folder that file goes in, as needed. */
    private static File withFolder(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (!parent.isDirectory()) parent.mkdirs();
        return file;
    }

    private static void copy(File from, File to) throws Exception {
        Files.copy(from.toPath(), withFolder(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void choose(String text) {
        AlertDialog dialog = dialog();
        CharSequence[] items = dialog == null ? null : items(dialog);
        if (items == null) throw new IllegalStateException("No list is open");
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(text)) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new IllegalArgumentException("No list item " + text);
    }

    private void say(File wav) throws Exception {
        DeviceAudio.microphone(wav);
        tap("صحبت کنید");
        Device.waitFor(() -> {
            Device.answerPermissions(activity());
            return false;
        }, 44 + wav.length() / 32 + 800);
        tap("صحبت کنید");
    }

    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        CharSequence description = view.getContentDescription();
        if (view.isClickable() && (view instanceof TextView && label.contentEquals(((TextView) view).getText())
                || description != null && label.contentEquals(description))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void print() {
        TranslatorUi ui = activity().ui;
        System.out.println("status: " + ui.status.getText());
        System.out.println("input: " + ui.input.getText());
        System.out.println("output: " + ui.output.getText());
        System.out.println("note: " + (ui.engineNote.getVisibility() == View.VISIBLE ? ui.engineNote.getText() : ""));
        AlertDialog dialog = dialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle());
            if (shadowOf(dialog).getMessage() != null) System.out.println("  " + shadowOf(dialog).getMessage());
            CharSequence[] items = items(dialog);
            for (int i = 0; items != null && i < items.length; i++) System.out.println("  - " + items[i]);
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                if (dialog.getButton(which) != null && dialog.getButton(which).getVisibility() == View.VISIBLE) {
                    System.out.println("  [" + dialog.getButton(which).getText() + "]");
                }
            }
        }
    }

    private void save(File file) throws Exception {
        View root = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream output = new FileOutputStream(withFolder(file))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("screen: " + file.getPath());
    }
}
