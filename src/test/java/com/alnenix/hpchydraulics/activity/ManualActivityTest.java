/*
 * Robolectric tests that drive the manual screen through a scripted Console session and check both
 * the command codes the device receives and what the screen shows. Each test gets a connected
 * session from manual(), which presets device fields, accepts the first dialog, waits until the
 * landing page's Manual button is usable and taps it. The exec helper fails the test on any reply
 * not starting with "ok". assertCommand checks that holding a traction button after choosing a
 * side or corner sent a given code. The phone field is shared with the @After method, which closes
 * whatever session the test stored there.
 */
package com.alnenix.hpchydraulics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnenix.hpchydraulics.R;
import com.alnenix.hpchydraulics.receivers.Receivers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.Console;

@RunWith(RobolectricTestRunner.class)
public class ManualActivityTest {
    /**
     * Index order fixes the dual-mode codes: extract is 6 + 2 * index and retract 7 + 2 * index,
     * so left sends 6/7, right 8/9, front 10/11 and back 12/13.
     */
    private static final int[] SIDES = {R.id.orientation_left_btn, R.id.orientation_right_btn, R.id.orientation_front_btn, R.id.orientation_back_btn};
    /**
     * Index order fixes the single-mode codes, 23 + 2 * index for extract and 24 + 2 * index for
     * retract (back left, index 1, sends 25/26), and must match the cylinder names listed in the
     * single-mode test.
     */
    private static final int[] CORNERS = {R.id.orientation_front_left_btn, R.id.orientation_back_left_btn,
        R.id.orientation_front_right_btn, R.id.orientation_back_right_btn};

    private Console phone;

    @After
    public void leaveTheApp() {
        // phone stays null when manual() throws before returning, and this guard then skips the
        // close.
        if (phone != null) {
            phone.close();
        }
    }

    @Test
    public void holdingExtractWithLeftExtendsTheLeftCylindersAndTheScreenFollows() throws Exception {
        // Arguments are field-name and value pairs applied before the link. The screen assertions
        // below expect the air suspension icon active and the camper bubble with right padding
        // under these values.
        phone = manual("SystemConfig_4.EEPROM_Global_Status_flags", 4, "SystemStatus_2.VB_AIR_Status_flgs", 0x80);

        exec(phone, "tap orientation_left_btn");
        // While the button is held the left side sends 6. After release and the wait, the last
        // command must be back to 0.
        exec(phone, "hold Extract_btn 600");
        exec(phone, "wait 300");

        assertTrue(phone.device().commands().contains(6));
        assertEquals(0, phone.device().lastCommand());
        // Only the left cylinders change to 1; right front keeps 2, and the stut drawables must
        // follow those values.
        assertEquals(1, phone.device().get("SystemStatus_1.Cylinder_LeftFront"));
        assertEquals(1, phone.device().get("SystemStatus_1.Cylinder_LeftBack"));
        assertEquals(2, phone.device().get("SystemStatus_1.Cylinder_RightFront"));
        Activity manual = phone.activity();
        assertEquals(R.drawable.manual_stut_out_pressure, background(manual, R.id.stut_front_left_btn));
        assertEquals(R.drawable.manual_stut_out_pressure, background(manual, R.id.stut_back_left_btn));
        assertEquals(R.drawable.manual_stut_in, background(manual, R.id.stut_front_right_btn));
        ImageView air = manual.findViewById(R.id.manual_airsuspention_imgview);
        assertEquals(View.VISIBLE, air.getVisibility());
        assertEquals(R.drawable.ic_airsuspension_active, shadowOf(air.getDrawable()).getCreatedFromResId());
        assertTrue(manual.findViewById(R.id.camper_bubble).getPaddingRight() > 0);

        // Dropping the link must leave every side button neither enabled nor selected, and both
        // traction buttons disabled.
        phone.device().drop();
        exec(phone, "wait 300");
        for (int id : SIDES) {
            assertFalse(manual.findViewById(id).isEnabled() || manual.findViewById(id).isSelected());
        }
        assertFalse(manual.findViewById(R.id.Extract_btn).isEnabled() || manual.findViewById(R.id.Retract_btn).isEnabled());
    }

    @Test
    public void dualSidesSendTheirCodesAndOnlyOneHeldButtonCounts() throws Exception {
        phone = manual();

        // Each pass taps the side and then holds one traction button. Front (index 2), for
        // example, must send 10 and 11.
        for (int side = 0; side < SIDES.length; side++) {
            assertCommand(phone, SIDES[side], "Extract_btn", 6 + 2 * side);
            assertCommand(phone, SIDES[side], "Retract_btn", 7 + 2 * side);
        }

        Activity manual = phone.activity();
        View extract = manual.findViewById(R.id.Extract_btn);
        exec(phone, "tap orientation_left_btn");
        // A bare ACTION_DOWN with no ACTION_UP keeps extract pressed, so the screen goes on
        // sending 6 across the waits.
        touch(extract, MotionEvent.ACTION_DOWN);
        exec(phone, "wait 200");
        assertEquals(6, phone.device().lastCommand());
        // Marking the traction button at index 1 as pressed too must stop the command (0).
        // Clearing it lets 6 resume, because only a single held button counts.
        MainActivity.buttons.get_manual_traction_button(1).button_pressed = true;
        exec(phone, "wait 200");
        assertEquals(0, phone.device().lastCommand());
        MainActivity.buttons.get_manual_traction_button(1).button_pressed = false;
        exec(phone, "wait 200");
        assertEquals(6, phone.device().lastCommand());
        // Switching side while extract is still down must stop the command and clear the pressed
        // state.
        exec(phone, "tap orientation_right_btn");
        exec(phone, "wait 200");
        assertEquals(0, phone.device().lastCommand());
        assertFalse(extract.isPressed());
    }

    @Test
    public void singleModeCornersSendTheirCodesAndControlInUseDisablesThem() throws Exception {
        // With this Status_Bits value the mode button first offers "Single". Tapping it switches
        // to the corner layout and the label to "Dual".
        phone = manual("SystemStatus_2.Status_Bits", 0x10);
        assertEquals("Single", text(phone.activity(), R.id.singe_dual_btn));

        exec(phone, "tap singe_dual_btn");
        Activity single = phone.activity();
        assertEquals("Dual", text(single, R.id.singe_dual_btn));
        String[] cylinders = {"LeftFront", "LeftBack", "RightFront", "RightBack"};
        for (int corner = 0; corner < CORNERS.length; corner++) {
            assertCommand(phone, CORNERS[corner], "Extract_btn", 23 + 2 * corner);
            // After each corner's extract that cylinder must not read 2, the value the untouched
            // right front kept in the first test.
            assertNotEquals(2, phone.device().get("SystemStatus_1.Cylinder_" + cylinders[corner]));
            assertCommand(phone, CORNERS[corner], "Retract_btn", 24 + 2 * corner);
        }

        // 0x14 keeps the preset bits and adds 4, the value the options tests use for control in
        // use. The corners and both traction buttons must then be disabled, with the ControlInUse
        // text shown.
        phone.device().set("SystemStatus_2.Status_Bits", 0x14);
        exec(phone, "wait 300");
        assertEquals(phone.activity().getString(R.string.ControlInUse), text(single, R.id.option_error_textview));
        for (int id : new int[] {CORNERS[0], CORNERS[1], CORNERS[2], CORNERS[3], R.id.Extract_btn, R.id.Retract_btn}) {
            assertFalse(single.findViewById(id).isEnabled());
        }

        // After this value is set, the mode button must toggle between layouts twice. Each layout
        // keeps the trailer image: dual has the side buttons, single the corner buttons.
        phone.device().set("SystemStatus_2.Status_Bits", 0x18);
        exec(phone, "wait 300");
        exec(phone, "tap singe_dual_btn");
        assertNotNull(phone.activity().findViewById(R.id.trailer_imageview));
        assertNotNull(phone.activity().findViewById(R.id.orientation_left_btn));
        exec(phone, "tap singe_dual_btn");
        assertNotNull(phone.activity().findViewById(R.id.trailer_imageview));
        assertNotNull(phone.activity().findViewById(R.id.orientation_front_left_btn));
    }

    @Test
    public void withoutTheHandbrakeEveryResumeWarnsAndOnlyRetractWorks() throws Exception {
        // A zero handbrake flag word makes the screen warn and allow only retract.
        phone = manual("SystemStatus_1.IO_Module_Status_flgs", 0);
        // Two visits check that the warning returns when the screen is left with back and
        // reopened, not only when it is first created.
        for (int visit = 0; visit < 2; visit++) {
            assertEquals(phone.activity().getString(R.string.Manual_VehicleNotOnHandbrake_OnlyRetract_Title),
                    shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
            exec(phone, "button positive");
            exec(phone, "tap orientation_left_btn");
            // Console answers a disabled control with this exact error instead of "ok". That is
            // why the raw exec is used here rather than the helper.
            assertEquals("error: Extract_btn is disabled", phone.exec("hold Extract_btn 100"));
            assertCommand(phone, R.id.orientation_left_btn, "Retract_btn", 7);
            exec(phone, "back");
            exec(phone, "tap Manual_btn");
        }

        // Dismisses the warning from the last reopen. Setting the flag to 4 then lets front
        // extract send 10 (SIDES index 2, 6 + 2 * 2).
        exec(phone, "button positive");
        phone.device().set("SystemStatus_1.IO_Module_Status_flgs", 4);
        exec(phone, "wait 200");
        assertCommand(phone, R.id.orientation_front_btn, "Extract_btn", 10);
    }

    /** Connected to the stand-in (with these settings made before the link) on the manual screen. */
    private static Console manual(Object... settings) throws Exception {
        // Stores one receiver before the session starts, so startup has it to connect to.
        new Receivers().addReceiver("Van", "AA:BB:CC:DD:EE:01", RuntimeEnvironment.getApplication());
        Console phone = new Console().start();
        // Slides are switched off first; the caller's settings are applied after, so they can
        // override this.
        phone.device().set("SystemConfig_5.EEPROM_Slides_Activated", 0);
        for (int i = 0; i < settings.length; i += 2) {
            phone.device().set((String) settings[i], (Integer) settings[i + 1]);
        }
        // Accepts the first dialog, which the startup tests show is the disclaimer.
        exec(phone, "button positive");
        // Polls in 100 ms steps until the Manual button exists, is enabled and MainActivity
        // reports its configuration received. Each wait goes through exec, so a failing wait ends
        // the test.
        for (View manual; (manual = phone.activity().findViewById(R.id.Manual_btn)) == null || !manual.isEnabled() || !MainActivity.ConfigReceived_flg; ) {
            exec(phone, "wait 100");
        }
        exec(phone, "wait 300");
        exec(phone, "tap Manual_btn");
        exec(phone, "wait 200");
        assertTrue(phone.activity() instanceof ManualActivity);
        return phone;
    }

    /**
     * Console addresses views by resource entry name, so the id is converted before the tap.
     */
    private static void assertCommand(Console phone, int side, String traction, int code) {
        exec(phone, "tap " + phone.activity().getResources().getResourceEntryName(side));
        // The count is taken after the tap, so only codes sent during the hold are searched. The
        // failure message lists exactly that window.
        int from = phone.device().commands().size();
        exec(phone, "hold " + traction + " 150");
        List<Integer> sent = phone.device().commands();
        assertTrue(code + " in " + sent.subList(from, sent.size()), sent.subList(from, sent.size()).contains(code));
    }

    private static void exec(Console phone, String line) {
        String result = phone.exec(line);
        assertTrue(line + ": " + result, result.startsWith("ok"));
    }

    /**
     * Both downTime and eventTime are now, at point (1, 1) with meta state 0.
     */
    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /**
     * Robolectric's shadow gives the drawable resource the background was created from, which is
     * compared against R.drawable ids.
     */
    private static int background(Activity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
