/*
 * Robolectric tests of app startup: the launcher intent, the disclaimer and its don't-show-again
 * setting, and the first-time dialog after scanning. They also check where startup leads for zero,
 * one, several or out-of-range stored receivers, and that missing BLE support, Bluetooth off or a
 * denied scan permission stop it before the disclaimer. Some tests drive a Console session; others
 * call Phone.boot and build StartupActivity directly to look at dialogs and results. waitFor
 * advances time in 200 ms steps up to 25 times and puts Console's screen dump in the failure
 * message.
 */
package com.alnenix.hpchydraulics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnenix.hpchydraulics.R;
import com.alnenix.hpchydraulics.functions.Functions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Console;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherIntentStartsStartupActivityWithTheDisclaimer() throws Exception {
        Phone.boot();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher's component class name is loaded as a class, so the check compares the
        // actual type.
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        assertEquals(StartupActivity.class, launcher);
        Robolectric.buildActivity(StartupActivity.class, launch).setup();
        // The latest dialog after setup must carry the disclaimer title view.
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.disclaimer_title),
                ((TextView) disclaimer.findViewById(R.id.alert_disclaimer_title)).getText().toString());
    }

    @Test
    public void noStoredReceiverLeadsFromTheDisclaimerThroughTheFirstTimeDialogToTheAddScreen() throws Exception {
        Console phone = new Console().start();
        // Both added receivers are advertised but must not reach the scan list checked below.
        phone.device().addReceiver("Camper", "AA:BB:CC:DD:EE:02", "1234");
        phone.device().addReceiver("HP", "AA:BB:CC:DD:EE:03", "1234");
        // Idling one second lets the disclaimer show before its checkbox is fetched.
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        CheckBox dontShow = ShadowDialog.getLatestDialog().findViewById(R.id.checkBox_dont_show);

        // Checking the box opens a confirmation. Declining leaves the box unchecked, and
        // confirming keeps it checked.
        phone.exec("check checkBox_dont_show");
        assertTrue(phone.exec("screen").contains("title: " + app.getString(R.string.disclaimer_not_show_again_title)));
        phone.exec("button negative");
        assertFalse(dontShow.isChecked());
        phone.exec("check checkBox_dont_show");
        phone.exec("button positive");
        assertTrue(dontShow.isChecked());
        // Accepting the disclaimer with the box checked stores "true". The "false" default is what
        // comes back if nothing was saved.
        assertEquals("ok", phone.exec("button positive"));
        assertEquals("true", Functions.readSharedSetting(app, "dont_show_disclaimer", "false"));

        String firstTime = "title: " + app.getString(R.string.StartupActivity_FirstTimeTitle);
        // After one second the first-time dialog must not be showing yet; it is expected later,
        // within waitFor's limit.
        phone.exec("wait 1000");
        assertFalse(phone.exec("screen").contains(firstTime));
        waitFor(phone, () -> phone.exec("screen").contains(firstTime));
        // Only the "HPC" receiver entered the scan list, not "Camper" or "HP".
        assertEquals(Collections.singletonList("AA:BB:CC:DD:EE:01"), scanned());

        // Accepting opens AddReceiverActivity with the device manager tag set; back returns to
        // MainActivity.
        phone.exec("button positive");
        assertTrue(phone.activity() instanceof AddReceiverActivity);
        assertEquals(MainActivity.TAG_DEVICEMANAGER, MainActivity.CURRENT_TAG);
        phone.exec("back");
        assertTrue(phone.activity() instanceof MainActivity);
    }

    @Test
    public void declineEndsTheApp() throws Exception {
        Console phone = new Console().start();
        phone.exec("button negative");
        // Declining the disclaimer must leave no activity in front.
        assertNull(phone.activity());
    }

    @Test
    public void dontShowAgainSkipsTheDisclaimerAndTheOneStoredReceiverFoundIsConnected() throws Exception {
        // Saved before the session starts, so startup skips the disclaimer.
        Functions.saveSharedSetting(app, "dont_show_disclaimer", "true");
        MainActivity.receivers.addReceiver("Caravan", "AA:BB:CC:DD:EE:01", app);
        Console phone = new Console().start();

        // The stored receiver is in the first scan results, so MainActivity connects at once.
        waitFor(phone, () -> phone.activity() instanceof LandingPageActivity);
        boolean progressShown = false;
        // No dialog ever shown may be the disclaimer, and at least one must have been a
        // ProgressDialog.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertNull(d.findViewById(R.id.alert_disclaimer_title));
            progressShown |= d instanceof ProgressDialog;
        }
        assertTrue(progressShown);
        assertEquals("AA:BB:CC:DD:EE:01", MainActivity.ConnectedDeviceAddress);
        assertTrue(phone.device().isConnected());
    }

    @Test
    public void severalStoredReceiversOpenTheDeviceManager() throws Exception {
        MainActivity.receivers.addReceiver("Caravan", "AA:BB:CC:DD:EE:01", app);
        MainActivity.receivers.addReceiver("Trailer", "AA:BB:CC:DD:EE:02", app);
        Console phone = new Console().start();

        phone.exec("button positive");
        phone.exec("wait 500");
        assertTrue(phone.exec("screen"), phone.activity() instanceof MainActivity);
        assertEquals(MainActivity.TAG_DEVICEMANAGER, MainActivity.CURRENT_TAG);
        // With two stored receivers startup opens the device manager without connecting.
        assertFalse(phone.device().isConnected());
    }

    @Test
    public void aStoredReceiverOutOfRangeOpensTheDeviceManagerAfterTheFallback() throws Exception {
        MainActivity.receivers.addReceiver("Caravan", "AA:BB:CC:DD:EE:09", app);
        Console phone = new Console().start();

        phone.exec("button positive");
        // The stored receiver is never found. After 2.5 s startup is still in front, and later it
        // must fall back to the device manager.
        phone.exec("wait 2500");
        assertTrue(phone.exec("screen"), phone.activity() instanceof StartupActivity);
        waitFor(phone, () -> phone.activity() instanceof MainActivity);
        assertEquals(MainActivity.TAG_DEVICEMANAGER, MainActivity.CURRENT_TAG);
    }

    @Test
    public void unsupportedBleBluetoothOffAndMissingScanPermissionStopBeforeTheDisclaimer() {
        // Three scenarios run in sequence, each starting with Phone.boot.
        Phone.boot();
        // Without the BLE feature an alert replaces the disclaimer. Its positive button must
        // finish the activity once the looper idles.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        AlertDialog unsupported = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The Bluetooth type of this device is not supported.",
                ((TextView) unsupported.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        unsupported.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        assertTrue(startup.isFinishing());

        Phone.boot();
        // With Bluetooth off, startup asks to enable it for a result and holds back the
        // disclaimer. A cancelled result followed by pause and resume must bring the disclaimer
        // up.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<StartupActivity> off = Robolectric.buildActivity(StartupActivity.class).setup();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(off.get()).getNextStartedActivityForResult().intent.getAction());
        assertFalse(disclaimerShown());
        shadowOf(off.get()).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), StartupActivity.RESULT_CANCELED, null);
        off.pause().resume();
        assertTrue(disclaimerShown());
        // Dismissed so that disclaimerShown, which counts only showing dialogs, starts false in
        // the next scenario.
        ShadowDialog.getLatestDialog().dismiss();

        Phone.boot();
        // A denied scan permission triggers a request and no disclaimer. Reporting it granted must
        // show the disclaimer.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        ActivityController<StartupActivity> scan = Robolectric.buildActivity(StartupActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(scan.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, request.requestedPermissions[0]);
        assertFalse(disclaimerShown());
        scan.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(disclaimerShown());
    }

    private static void waitFor(Console phone, BooleanSupplier condition) {
        // Up to 25 waits of 200 ms. The condition is checked once more, with the screen dump as
        // the failure message.
        for (int i = 0; i < 25 && !condition.getAsBoolean(); i++) {
            phone.exec("wait 200");
        }
        assertTrue(phone.exec("screen"), condition.getAsBoolean());
    }

    private static boolean disclaimerShown() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dialogs already dismissed stay in getShownDialogs, so isShowing filters them out.
            if (d.isShowing() && d.findViewById(R.id.alert_disclaimer_title) != null) {
                return true;
            }
        }
        return false;
    }

    private static List<String> scanned() {
        // Collects the addresses in MainActivity's scan result list, in list order.
        List<String> addresses = new ArrayList<>();
        for (ScanResult r : MainActivity.bluetoothScanResultList) {
            addresses.add(r.getDevice().getAddress());
        }
        return addresses;
    }
}
