/*
 * Exercises the device manager list through the Console. start stores the given receivers,
 * launches the app with a stub controller for the second address and checks that the device
 * manager is shown. rows() flattens every list row into one string of name, status, button text
 * and enabled state, so a single assertion covers the whole list. The tests connect, switch
 * receivers, disconnect, rename, show an address and remove a receiver, and check that no
 * lost-link dialog appears after a disconnect the user asked for.
 */
package com.alnenix.hpchydraulics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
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
public class DeviceManagerFragmentTest {
    /**
     * The receivers start stores into this application are what the launched app reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Console phone;

    @After
    public void closeApp() {
        if (phone != null) {
            phone.close();
        }
    }

    @Test
    public void showsReachAndConnectsSwitchesAndDisconnects() throws Exception {
        start("Camper", "Trailer", "Away");
        // Each row reads "name: status, button", with " [disabled]" added when the button is off;
        // Away has no stub device and cannot be connected.
        assertEquals("Camper: Within reach, Connect | Trailer: Within reach, Connect | Away: Not available, Connect [disabled]", rows());

        // Connects Camper. The 2000 ms covers connecting and loading, after which the toolbar
        // shows the receiver's name.
        phone.exec("tap card_view_row_button 0");
        phone.exec("wait 2000");
        assertEquals("Camper", title());
        phone.exec("menu nav_device_manager");
        assertEquals("Camper: Connected, Disconnect | Trailer: Within reach, Connect | Away: Not available, Connect [disabled]", rows());

        // Camper's sheet, opened while Camper is still disconnecting, does not change the choice.
        RecyclerView list = phone.activity().findViewById(R.id.my_recycler_view);
        // Trailer's Connect is clicked first, and then Camper's sheet is opened while Camper is
        // still disconnecting. back closes the sheet, and the switch must still end on Trailer at
        // address 02.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.card_view_row_button).performClick();
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        phone.exec("back");
        phone.exec("wait 2500");
        assertEquals("Trailer", title());
        assertEquals("AA:BB:CC:DD:EE:02", MainActivity.ConnectedDeviceAddress);
        assertTrue(phone.device().isConnected());

        phone.exec("menu nav_device_manager");
        // Row 1 is Trailer, now connected, so its button is Disconnect.
        phone.exec("tap card_view_row_button 1");
        phone.exec("wait 300");
        assertFalse(phone.device().isConnected());
        assertEquals("Camper: Within reach, Connect | Trailer: Within reach, Connect | Away: Not available, Connect [disabled]", rows());
        assertNoDisconnectDialog();
    }

    @Test
    public void bottomSheetRenamesShowsTheAddressAndRemoves() throws Exception {
        start("Camper", "Trailer");
        phone.exec("tap card_view_row_button 1");
        phone.exec("wait 2000");
        phone.exec("menu nav_device_manager");

        // A long press on a row opens a bottom sheet titled with that receiver's name.
        phone.exec("longpress card_view_row_linear 1");
        assertEquals("Trailer", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.bottomsheet_title)).getText().toString());
        phone.exec("tap bottomsheet_row1");
        // exec returns "ok" or an error text. OK stays disabled until a name is typed.
        assertEquals("error: the positive button is disabled", phone.exec("button positive"));
        phone.exec("type edittext Van");
        assertEquals("ok", phone.exec("button positive"));
        // The renamed receiver keeps its address; stored lists "name address" pairs joined by ",
        // ".
        assertEquals("Camper AA:BB:CC:DD:EE:01, Van AA:BB:CC:DD:EE:02", ReceiversTest.stored(app));
        phone.exec("menu nav_levelling");
        // Renaming the connected receiver also changes the levelling screen's title.
        assertEquals("Van", title());

        phone.exec("menu nav_device_manager");
        phone.exec("longpress card_view_row_linear 0");
        // Sheet row 3 opens the address dialog and row 2 removes the receiver.
        phone.exec("tap bottomsheet_row3");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("MAC address: AA:BB:CC:DD:EE:01", ((TextView) info.findViewById(android.R.id.message)).getText().toString());
        // The negative button closes the address dialog and back closes the sheet under it.
        phone.exec("button negative");
        phone.exec("back");

        phone.exec("longpress card_view_row_linear 1");
        // Removing the connected Trailer disconnects it and drops it from storage and from the
        // list.
        phone.exec("tap bottomsheet_row2");
        phone.exec("wait 300");
        assertFalse(phone.device().isConnected());
        assertEquals("Camper AA:BB:CC:DD:EE:01", ReceiversTest.stored(app));
        assertEquals("Camper: Within reach, Connect", rows());
        assertNoDisconnectDialog();
    }

    /** Stores the receivers (the first two in range, without slides) and opens the device manager. */
    private void start(String... names) throws Exception {
        Receivers store = new Receivers();
        // Addresses are numbered from 1, so names[0] is stored under AA:BB:CC:DD:EE:01.
        for (int i = 0; i < names.length; i++) {
            store.addReceiver(names[i], "AA:BB:CC:DD:EE:0" + (i + 1), app);
        }
        phone = new Console().start();
        // Adds a stub controller for the second address.
        phone.exec("device add HPC-Receiver-2 AA:BB:CC:DD:EE:02");
        // Slides are turned off in the controller before any connection, as the method's comment
        // says.
        phone.exec("device set SystemConfig_5.EEPROM_Slides_Activated 0");
        // Answers the dialog shown at launch with its positive button before waiting for the list.
        phone.exec("button positive");
        phone.exec("wait 500");
        assertEquals("Device manager", title());
    }

    private String rows() {
        RecyclerView list = phone.activity().findViewById(R.id.my_recycler_view);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition gives a holder only for a row that is laid out, so
            // rows() needs every row on screen.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            Button button = row.findViewById(R.id.card_view_row_button);
            b.append(i > 0 ? " | " : "").append(((TextView) row.findViewById(R.id.textView)).getText()).append(": ")
                    .append(((TextView) row.findViewById(R.id.connectionStatus)).getText()).append(", ")
                    .append(button.getText()).append(button.isEnabled() ? "" : " [disabled]");
        }
        return b.toString();
    }

    private String title() {
        // String.valueOf turns a missing title into "null" instead of throwing, so the assertion
        // fails with a readable value.
        return String.valueOf(((AppCompatActivity) phone.activity()).getSupportActionBar().getTitle());
    }

    /**
     * Used by other tests as well. It scans every dialog shown so far, not just the latest, so a
     * lost-link dialog that was shown and then closed still fails the check.
     */
    static void assertNoDisconnectDialog() {
        String lost = RuntimeEnvironment.getApplication().getString(R.string.main_activity_disconnect_alertdialog_title);
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && lost.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))));
    }
}
