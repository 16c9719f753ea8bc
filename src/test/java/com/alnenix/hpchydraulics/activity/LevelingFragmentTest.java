/*
 * Tests the levelling screen's six buttons and the dialogs in front of a run. levellingScreen and
 * until are shared with AutoLevelActivityTest. buttons() turns each button's visibility and
 * enabled state, plus any error label, into a short string. set() changes one controller field,
 * waits 250 ms and returns that string, so each assertion pairs one controller change with the
 * screen's answer. The tests cover the user-function bits, the handbrake, control in use, system
 * errors, a lost connection, and the refusals and warnings for extended slides.
 */
package com.alnenix.hpchydraulics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alnenix.hpchydraulics.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Console;

@RunWith(RobolectricTestRunner.class)
public class LevelingFragmentTest {
    /**
     * The order fixes the character positions in buttons(). With user functions 0x15, which sets
     * bits 0, 2 and 4, the test expects the first, third and fifth buttons shown: "E-E-E-".
     */
    private static final int[] BUTTONS = {R.id.Autolevel1_btn, R.id.Autolevel2_btn, R.id.AutolevelTank_btn,
        R.id.Stabilize_btn, R.id.Manual_btn, R.id.Store_btn};
    private Console phone;

    /** The start finds the one stored receiver and connects; the controller is set before it connects. */
    static Console levellingScreen(int userFunctions) throws Exception {
        // Writes the stored receiver list straight into the app's files folder, so the start finds
        // exactly one receiver, Van at address 01.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "HPClevelingV2.xml").toPath(),
                ("<receiverlist><receiver><deviceaddress>AA:BB:CC:DD:EE:01</deviceaddress>"
                        + "<devicename>Van</devicename></receiver></receiverlist>").getBytes());
        Console phone = new Console().start();
        // Both values are set before the positive button is pressed, so the first configuration
        // the app loads already carries them.
        phone.device().set("SystemConfig_4.EEPROM_UserFunctions_Set", userFunctions);
        phone.device().set("SystemConfig_5.EEPROM_Slides_Activated", 0);
        phone.exec("button positive");
        // Waits for the static load flag, then 200 ms more so the levelling screen shows the
        // loaded values.
        until(phone, () -> MainActivity.ConfigReceived_flg);
        phone.exec("wait 200");
        return phone;
    }

    static void until(Console phone, BooleanSupplier condition) {
        // At most 60 rounds of 50 ms, or three seconds of simulated time. The assertion after the
        // loop checks the condition once more, so a condition still false fails the test.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            phone.exec("wait 50");
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Ends the activities, so that their timers stop before the next test boots the phone. */
    @After
    public void closeTheApp() {
        if (phone != null) {
            phone.close();
        }
    }

    /** Per button (in BUTTONS order) E enabled, d disabled, - hidden; then the error label if shown. */
    private String buttons() {
        Activity a = phone.activity();
        StringBuilder b = new StringBuilder();
        for (int id : BUTTONS) {
            View v = a.findViewById(id);
            // A hidden button shows '-' whatever its enabled state.
            b.append(v.getVisibility() != View.VISIBLE ? '-' : v.isEnabled() ? 'E' : 'd');
        }
        TextView label = a.findViewById(R.id.Leveling_ErrorText);
        // For example "dddddd No active connection"; nothing is appended while the label is
        // hidden.
        return b + (label.getVisibility() == View.VISIBLE ? " " + label.getText() : "");
    }

    private String set(String field, int value) {
        phone.device().set(field, value);
        // 250 ms lets the next status frame reach the screen before the buttons are read.
        phone.exec("wait 250");
        return buttons();
    }

    private String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }

    @Test
    public void userFunctionBitsChooseTheButtonsVoltageShowsAndCommandZeroKeepsGoing() throws Exception {
        phone = levellingScreen(0x15);
        assertEquals("E-E-E-", buttons());
        // The whole Autolevel2 row is gone, not just its button.
        assertEquals(View.GONE, phone.activity().findViewById(R.id.Autolevel2_view).getVisibility());
        assertEquals("13.0 V", ((Toolbar) phone.activity().findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.nav_batt_voltage).getTitle().toString());
        // Counts first: more commands after 300 ms, all of them 0, show the app keeps sending
        // while no run is chosen.
        int sent = phone.device().commands().size();
        phone.exec("wait 300");
        List<Integer> commands = phone.device().commands();
        assertTrue(commands.size() > sent);
        assertTrue(commands.stream().allMatch(c -> c == 0));
    }

    @Test
    public void buttonsFollowHandbrakeControlInUseErrorsAndTheConnection() throws Exception {
        phone = levellingScreen(0x3F);
        assertEquals("EEEEEE", buttons());
        // With these flags 0, handbrake bit 4 is clear, and only the fifth button, Manual, stays
        // enabled.
        assertEquals("ddddEd", set("SystemStatus_1.IO_Module_Status_flgs", 0));
        set("SystemStatus_1.IO_Module_Status_flgs", 4);
        // Status bit 4 (control in use) and bit 1 (system error) each disable all six buttons and
        // show their own text.
        assertEquals("dddddd Control is in use by another device", set("SystemStatus_2.Status_Bits", 4));
        assertEquals("dddddd System error. Check the display.", set("SystemStatus_2.Status_Bits", 1));
        set("SystemStatus_2.Status_Bits", 0);
        assertEquals("dddddd System error. Check the display.", set("SystemStatus_2.IO_Module_ErrorStatus_Display_flgs", 4));
        assertEquals("EEEEEE", set("SystemStatus_2.IO_Module_ErrorStatus_Display_flgs", 0));
        // Cuts the stub link; after 250 ms every button is disabled with the no-connection text.
        phone.exec("device drop");
        phone.exec("wait 250");
        assertEquals("dddddd No active connection", buttons());
    }

    @Test
    public void controlInUseGivesANoticeAndExtendedSlidesRefuseAutoLevelButLetStoreAndManualContinue() throws Exception {
        phone = levellingScreen(0x3F);
        MainActivity.BluetoothControlActief_flg = true;    // the display takes control as the button is tapped
        phone.exec("tap Autolevel1_btn");
        assertEquals("Control in use: The system is being operated from the display. Finish there first.", dialog());
        phone.exec("button positive");

        set("SystemStatus_1.Option_3", 1);
        phone.exec("tap AutolevelTank_btn");
        assertEquals("Slides not retracted: Auto-leveling is not possible while slides are extended. Retract all slides first.", dialog());
        phone.exec("button positive");
        // The refusal leaves the app on MainActivity.
        assertTrue(phone.activity() instanceof MainActivity);

        // Manual and Store only warn, and the positive button lets the user go on.
        phone.exec("tap Manual_btn");
        assertEquals("Slides not retracted: One or more slides are extended. Do you want to continue anyway?", dialog());
        phone.exec("button positive");
        assertTrue(phone.activity() instanceof ManualActivity);
        phone.exec("back");
        phone.exec("wait 250");

        phone.exec("tap Store_btn");
        phone.exec("button positive");
        assertEquals("Store", ((AppCompatActivity) phone.activity()).getSupportActionBar().getTitle().toString());
        phone.exec("wait 250");
        // The store run sends command 4.
        assertTrue(phone.device().commands().contains(4));
    }
}
