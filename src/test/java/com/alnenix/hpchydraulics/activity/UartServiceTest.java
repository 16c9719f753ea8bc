/*
 * Checks how the app reacts to a receiver that has no UART service. It boots the simulated phone
 * with such a receiver and starts MainActivity. It then records every UartService broadcast in the
 * order it arrives, while it connects and enables TX notifications through the activity's static
 * service. Finally it checks the order of those broadcasts, MainActivity's RxServiceNotFound flag,
 * and that neither the app nor the device still holds the link.
 */
package com.alnenix.hpchydraulics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Controller;
import stubs.Phone;

/** The connect path itself (connect, services, notifications, a frame and its answer) is in MainActivityTest. */
@RunWith(RobolectricTestRunner.class)
public class UartServiceTest {
    @Test
    public void receiverWithoutTheUartServiceIsReportedAndDisconnected() {
        Application app = Phone.boot();
        Controller device = new Controller();
        device.attach();
        device.addReceiverWithoutUart("HPC-Other", "AA:BB:CC:DD:EE:02");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The test reads MainActivity.mService right after this, so any work posted during setup
        // has to run first.
        shadowMainLooper().idle();
        List<String> actions = new ArrayList<>();
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cutting the common prefix lets the expected list use short names. An action
                // without that prefix is recorded whole.
                actions.add(intent.getAction().replace("com.nordicsemi.nrfUART.", ""));
            }
        };
        IntentFilter filter = new IntentFilter(UartService.ACTION_GATT_CONNECTED);
        for (String action : new String[] {UartService.ACTION_GATT_DISCONNECTED, UartService.ACTION_GATT_SERVICES_DISCOVERED,
            UartService.ACTION_DATA_AVAILABLE, UartService.DEVICE_DOES_NOT_SUPPORT_UART}) {
            filter.addAction(action);
        }
        // Local broadcasts sent this way reach the recorder through the main looper, so each
        // idle() below is where they arrive.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        // As ConnectConfigTimer's steps 0 and 2 do.
        assertTrue(MainActivity.mService.connect("AA:BB:CC:DD:EE:02"));
        // The connect result is known at once, but its broadcasts only arrive once the looper
        // runs.
        shadowMainLooper().idle();
        MainActivity.mService.enableTXNotification();
        shadowMainLooper().idle();

        assertTrue(MainActivity.RxServiceNotFound);
        // List equality checks order too, so discovery must be reported before the missing
        // service, and the disconnect must come last.
        assertEquals(Arrays.asList("ACTION_GATT_CONNECTED", "ACTION_GATT_SERVICES_DISCOVERED", "DEVICE_DOES_NOT_SUPPORT_UART",
                "ACTION_GATT_DISCONNECTED"), actions);
        // Both the static link flag and the simulated device must read false, so a link left open
        // on either side fails the test.
        assertFalse(UartService.RxConnected || device.isConnected());
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        main.pause().stop().destroy();
    }
}
