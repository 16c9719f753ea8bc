/*
 * Drives the app through the Console from stubs, which takes text commands such as "button
 * positive", "wait", "type", "tap" and "menu" and exposes a device whose code and connection the
 * tests set and read. The tests cover adding a receiver through the code and name dialogs, a wrong
 * code, an already stored receiver and the limit on stored receivers. Each test starts its own
 * Console, closeApp closes it, and results are read from MainActivity's static fields, the latest
 * Robolectric dialog and the receiver store.
 */
package com.alnenix.hpchydraulics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alnenix.hpchydraulics.R;
import com.alnenix.hpchydraulics.receivers.Receivers;
import com.alnenix.hpchydraulics.receivers.ReceiversTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.Console;

@RunWith(RobolectricTestRunner.class)
public class AddReceiverActivityTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test and closed in closeApp even when an assertion fails first.
     */
    private Console phone;

    @After
    public void closeApp() {
        if (phone != null) {
            phone.close();
        }
    }

    @Test
    public void theRightCodeAndANameStoreTheReceiverAndOpenItsScreen() throws Exception {
        phone = new Console().start();
        toAddReceiver();
        // A name that is no longer than its "HPC" start is listed after the others.
        phone.exec("device add HPC1 AA:BB:CC:DD:EE:09");
        phone.exec("wait 1500");
        assertEquals("AA:BB:CC:DD:EE:09", MainActivity.bluetoothScanResultList.get(1).getDevice().getAddress());
        // While the controller sends no code (zero), OK stays disabled.
        phone.device().setCode(MAC, "\0\0\0\0");
        // The dialog opens with a zero code but OK stays disabled; after cancelling, the menu
        // opens the add screen again for a second try with a real code.
        tapAdd(MAC);
        assertEquals("Connection code", title(openDialog()));
        assertFalse(openDialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        phone.exec("button negative");
        phone.exec("menu action_add");
        phone.exec("wait 300");
        phone.device().setCode(MAC, "1234");
        tapAdd(MAC);
        assertTrue(openDialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        phone.exec("type ConnectionCode 1234");
        phone.exec("button positive");
        phone.exec("wait 200");
        AlertDialog name = openDialog();
        assertFalse(name.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        phone.exec("type edittext Camper");
        assertTrue(name.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        phone.exec("button positive");
        assertEquals("Receiver added", title(openDialog()));
        // The store holds the name and the address separated by a space.
        assertEquals("Camper " + MAC, ReceiversTest.stored(app));
        phone.exec("button positive");
        phone.exec("wait 1500");

        // Confirming the added dialog leads to LandingPageActivity titled with the stored name.
        assertEquals(LandingPageActivity.class, phone.activity().getClass());
        assertEquals("Camper", ((AppCompatActivity) phone.activity()).getSupportActionBar().getTitle());
    }

    @Test
    public void aWrongCodeShowsTheWrongCodeDialogAndDisconnects() throws Exception {
        phone = new Console().start();
        toAddReceiver();
        tapAdd(MAC);
        // 4321 does not match the device's code, as the Wrong code dialog shows.
        phone.exec("type ConnectionCode 4321");
        phone.exec("button positive");
        assertEquals("Wrong code", title(openDialog()));
        phone.exec("button positive");
        phone.exec("wait 300");

        // After the wrong-code dialog the link is dropped, the connected flag is cleared, nothing
        // is stored and no disconnect dialog follows.
        assertFalse(phone.device().isConnected());
        assertFalse(MainActivity.DeviceConnected_flg);
        assertEquals("", ReceiversTest.stored(app));
        DeviceManagerFragmentTest.assertNoDisconnectDialog();
    }

    @Test
    public void aStoredReceiverIsRefusedAndTwentyFourStoredCloseTheScreen() throws Exception {
        Receivers store = new Receivers();
        store.addReceiver("Camper", MAC, app);
        // Camper plus the 22 addresses ending 10 to 31 make 23 stored receivers, which still allow
        // the add screen; the 24th, added below, makes the menu refuse.
        for (int i = 10; i < 32; i++) {
            store.addReceiver("Other " + i, "AA:BB:CC:DD:EE:" + i, app);
        }
        phone = new Console().start();
        // Only the disclaimer is accepted; with receivers stored, the test opens the add screen
        // itself through the menu.
        phone.exec("button positive");
        phone.exec("wait 500");
        phone.exec("menu action_add");
        // Pulled to refresh after the scan ended, with the receiver listed.
        phone.exec("wait 5200");
        phone.exec("refresh addreceiver_swipeRefreshLayout");
        phone.exec("wait 300");
        RecyclerView list = phone.activity().findViewById(R.id.add_receiver_recycler_view);
        assertEquals(MAC, ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.connectionStatus)).getText());
        assertEquals(2, list.getChildCount());

        tapAdd(MAC);
        assertEquals("Receiver already added", title(openDialog()));
        phone.exec("button negative");
        assertEquals(AddReceiverActivity.class, phone.activity().getClass());
        // Refusing keeps the add screen open with no receiver address chosen.
        assertEquals("", MainActivity.connectReceiverMACaddress);

        store.addReceiver("Other 32", "AA:BB:CC:DD:EE:32", app);
        // Back returns to MainActivity; with 24 stored the menu shows Maximum reached instead of
        // opening the add screen.
        phone.exec("back");
        phone.exec("menu action_add");
        assertEquals("Maximum reached", title(openDialog()));
        phone.exec("button negative");
        assertEquals(MainActivity.class, phone.activity().getClass());
    }

    /** Disclaimer accepted, no receiver stored: the first-time dialog leads to AddReceiverActivity. */
    private void toAddReceiver() {
        phone.exec("button positive");
        phone.exec("wait 2500");
        phone.exec("button positive");
        phone.exec("wait 300");
        assertEquals(AddReceiverActivity.class, phone.activity().getClass());
    }

    private void tapAdd(String address) {
        int row = 0;
        // Rows follow bluetoothScanResultList order; an absent address makes get() throw
        // IndexOutOfBoundsException.
        while (!MainActivity.bluetoothScanResultList.get(row).getDevice().getAddress().equals(address)) {
            row++;
        }
        // The Console must answer ok to the tap; the wait lets the resulting dialog open.
        assertEquals("ok", phone.exec("tap card_view_row_button " + row));
        phone.exec("wait 1000");
    }

    private static AlertDialog openDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is still showing; a dialog of another class fails at the
        // cast.
        assertTrue(d.isShowing());
        return (AlertDialog) d;
    }

    private static String title(AlertDialog d) {
        // String.valueOf turns a missing title into "null" instead of throwing.
        return String.valueOf(shadowOf(d).getTitle());
    }
}
