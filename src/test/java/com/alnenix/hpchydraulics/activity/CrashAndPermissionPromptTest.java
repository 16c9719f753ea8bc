/*
 * Checks startup paths on plain Robolectric activities instead of the Console. It covers the crash
 * handler StartupActivity installs, which writes a log file and then passes the crash on to the
 * earlier handler. It also covers the Bluetooth-off bottom sheet and the dialogs that send the
 * user to the app's settings page after a nearby-devices permission is denied. Phone.boot prepares
 * the application before each test. The default uncaught exception handler, saved when the test
 * instance is built, is put back afterwards because StartupActivity replaces it.
 */
package com.alnenix.hpchydraulics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import com.alnenix.hpchydraulics.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class CrashAndPermissionPromptTest {
    /**
     * Read when JUnit builds the test instance, before setUp or any activity runs, so it is the
     * runner's own handler.
     */
    private final Thread.UncaughtExceptionHandler hostHandler = Thread.getDefaultUncaughtExceptionHandler();
    private Application app;

    @Before
    public void setUp() {
        app = Phone.boot();
    }

    @After
    public void tearDown() {
        // Without this, the handler installed by StartupActivity would stay the JVM-wide default
        // for every later test.
        Thread.setDefaultUncaughtExceptionHandler(hostHandler);
    }

    @Test
    public void crashWritesTheLogFileThenHandsOnToTheEarlierHandler() throws Exception {
        // A one-element array lets the lambda record the throwable it is handed.
        Throwable[] chained = new Throwable[1];
        // Installed before the activity starts, so the app's handler sees it as the earlier
        // handler and passes the crash on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained[0] = e);
        Robolectric.buildActivity(StartupActivity.class).setup();
        File dir = new File(Environment.getExternalStorageDirectory(), "HPClevelingV2");
        // mkdirs returns true only when it creates the folder, so this also asserts that the
        // folder did not exist before the crash.
        assertTrue(dir.mkdirs());
        Exception crash = new IllegalStateException("boom", new RuntimeException("root"));

        // Calls the handler directly on the test thread instead of throwing, so the test keeps
        // running and can read the file.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        String log = new String(Files.readAllBytes(new File(dir, "LOG.IBtxt").toPath()));
        assertTrue(log, log.startsWith("--------- beginning of main\n\n"));
        // The exception is created in this method, so its top stack frame names this class, this
        // method and the line taken from crash.getStackTrace()[0]; the cause line shows the
        // wrapped RuntimeException.
        assertTrue(log, log.contains("Line Message = boom\n\njava.lang.IllegalStateException: boom\n\n"
                + "ClassName = " + getClass().getName() + "\n\n"
                + "MethodName = crashWritesTheLogFileThenHandsOnToTheEarlierHandler\n\n"
                + "Line number = " + crash.getStackTrace()[0].getLineNumber() + "\n\n"
                + "exception Cause = java.lang.RuntimeException: root\n\n"
                + "Version = 21.804.031\n\n"));
        // assertSame proves that the same throwable, not a wrapper, reaches the earlier handler.
        assertSame(crash, chained[0]);
    }

    @Test
    public void bluetoothOffShowsTheBottomSheetWhoseButtonClosesIt() {
        // With the adapter reported off, AddReceiverActivity shows the bottom sheet during setup.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity activity = Robolectric.buildActivity(AddReceiverActivity.class).setup().get();

        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals(app.getString(R.string.layout_bluetooth_off), sheetText(sheet));
        // The sheet's one button dismisses it.
        sheet.findViewById(R.id.permisstion_button_enable).performClick();
        assertFalse(sheet.isShowing());

        // Reason 2 gives the location-disabled text in a sheet with the same text view, so
        // sheetText reads both.
        ErrorActivity.showPermissionBottomSheet(2, activity);
        assertEquals(app.getString(R.string.error_location_disabled), sheetText(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void aRecordedNearbyDevicesDenialShowsTheDialogWhoseButtonOpensAppSettings() {
        // With the permission denied, StartupActivity requests it. Robolectric does not answer the
        // request, so the test answers with a denial through onRequestPermissionsResult.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ActivityController<StartupActivity> startup = Robolectric.buildActivity(StartupActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(startup.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, request.requestedPermissions[0]);
        startup.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        // The dialog for the recorded denial appears only after the pause and resume.
        startup.pause().resume();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_nearby_devices_title), shadowOf(dialog).getTitle().toString());
        assertOpensAppSettings(dialog, startup.get());
    }

    @Test
    public void deviceManagerWithoutNearbyDevicesPermissionShowsTheSettingsDialog() {
        // Here BLUETOOTH_SCAN is denied. The GoToDeviceManager extra opens the device manager, and
        // after the main looper runs, the settings dialog is shown.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("GoToDeviceManager", true)).setup().get();
        shadowMainLooper().idle();

        assertOpensAppSettings(ShadowAlertDialog.getLatestAlertDialog(), main);
    }

    private static String sheetText(Dialog sheet) {
        return ((TextView) sheet.findViewById(R.id.permission_textView)).getText().toString();
    }

    private static void assertOpensAppSettings(AlertDialog dialog, Activity activity) {
        assertTrue(dialog.isShowing());
        // In both dialogs the negative button is the one that opens the settings.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowMainLooper().idle();
        // getNextStartedActivity returns the started intent and takes it off the shadow's queue.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI names this app's package, so settings open this app's details page.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }
}
