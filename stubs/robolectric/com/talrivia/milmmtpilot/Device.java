/*
 * Stands in for the phone around the app under Robolectric, shared by the tests and the launcher:
 * the model files a finished download leaves, the native library folder that holds the
 * translation server, the OS starting the services the activity asks for, the user granting a
 * permission, and the main thread's message loop running while background work finishes.
 */
package com.talrivia.milmmtpilot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

final class Device {
    static final File MODELS = new File("stubs/models");
    static final File NATIVE_LIBRARIES = new File("stubs/translation-server");

    private Device() {
    }

    /**
     * Points nativeLibraryDir at the translation server stand-in, as the installer would, sets up
     * the speaker and lets the Greek speech service be bound, as Android would.
     */
    static Application start() {
        Application application = RuntimeEnvironment.getApplication();
        application.getApplicationInfo().nativeLibraryDir = NATIVE_LIBRARIES.getAbsolutePath();
        DeviceAudio.install();
        Intent speech = new Intent(application, GreekSpeechService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(speech.getComponent(),
                Robolectric.buildService(GreekSpeechService.class, speech).create().get().onBind(speech));
        return application;
    }

    /** Leaves every stand-in model file where a finished download puts it. */
    static void installModels() throws IOException {
        Path target = RuntimeEnvironment.getApplication().getExternalFilesDir(null).toPath();
        Path source = MODELS.toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path destination = target.resolve(source.relativize(file).toString());
                Files.createDirectories(destination.getParent());
                Files.copy(file, destination, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Starts each service the app asked for with startService or startForegroundService. */
    static void startRequestedServices() {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (intent.getComponent() == null) continue;
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    private static Object answered;

    /** Grants the permissions the activity last asked for, as a user tapping "allow" would. */
    static void answerPermissions(Activity activity) {
        var request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) return;
        answered = request;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Runs the main thread's loop, with its clock moving in step with real time, until done
     * answers true; false when the time runs out.
     */
    static boolean waitFor(BooleanSupplier done, long milliseconds) throws InterruptedException {
        long deadline = System.currentTimeMillis() + milliseconds;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            startRequestedServices();
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
