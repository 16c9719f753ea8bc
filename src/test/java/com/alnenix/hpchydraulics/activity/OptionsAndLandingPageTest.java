/*
 * Robolectric tests for the landing page's options: slide screens and their extract and retract
 * buttons, handbrake and stabilisation warnings, airseal and vacuum handling, and how the slide
 * buttons follow status bits and the link. connect() writes a one-receiver list file, starts a
 * Console session, presets device fields, accepts the first dialog and waits for
 * LandingPageActivity. Most checks go through await, which advances time in 100 ms steps up to 40
 * times before asserting, and through answer, which waits for a dialog title and then presses one
 * of its buttons. Views are looked up fresh from the current activity on each call because the
 * screen in front changes between steps.
 */
package com.alnenix.hpchydraulics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alnenix.hpchydraulics.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.Console;

@RunWith(RobolectricTestRunner.class)
public class OptionsAndLandingPageTest {
    /**
     * Keys use the "Module.Field" form that Console's device set() and get() take.
     */
    private static final String HANDBRAKE = "SystemStatus_1.IO_Module_Status_flgs", STATUS_BITS = "SystemStatus_2.Status_Bits";
    private static final String WITHOUT = "SystemConfig_4.EEPROM_UseSlideWithoutxxx_Set", AIRSEAL = "SystemStatus_1.AirsealStatus_flgs";
    /**
     * Used to resolve the expected string and colour resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by connect() and closed after each test.
     */
    private Console phone;

    /** Closes the screens so that their timers stop before the next test's process. */
    @After
    public void tearDown() {
        if (phone != null) {
            phone.close();
        }
    }

    @Test
    public void extraOpensTheOptionsWhoseButtonOpensItsSlideThatExtendsAndRetracts() throws Exception {
        connect(WITHOUT, 0x02);                     // slide 2 may move unstabilised, slide 1 not
        tap("Extra_btn");
        assertEquals(app.getString(R.string.Options_Title), title());
        // Entering the options always shows the extra warning first; accepting it leaves the slide
        // buttons in front.
        answer(app.getString(R.string.extrawarning_alert_title), "positive");

        // Slide 1 may not move unstabilised, so its screen warns and enables only retract.
        openSlide(1);
        answer(app.getString(R.string.Options_VehicleNotStabilized_OnlyRetract_Title), "positive");
        assertButtons(false, true);
        // Once stabilised, the warning stays closed and extract works again.
        for (String cylinder : new String[] {"LeftFront", "RightFront", "LeftBack", "RightBack"}) {
            phone.device().set("SystemStatus_1.Cylinder_" + cylinder, 1);
        }
        // With all four cylinders at 1 the extract button must re-enable, with no dialog showing.
        await(() -> view(R.id.option_extract_btn).isEnabled());
        assertNull(dialogTitle());
        assertEquals(View.VISIBLE, view(R.id.option_layout_left_top).getVisibility());
        await(() -> colour(R.id.option_left_top_status) == R.color.colorStutGreen);
        phone.exec("back");

        openSlide(2);
        assertEquals(app.getString(R.string.Option_Title) + " 2", title());
        assertEquals(View.VISIBLE, view(R.id.option_layout_right_top).getVisibility());
        // After a wait still no dialog may appear, since slide 2 may move unstabilised.
        phone.exec("wait 300");
        assertNull(dialogTitle());
        assertButtons(true, true);
        // Slide 2 sends 16 while extract is held and 17 for retract. Its field goes 1 (red), then
        // 4 (yellow), then 2 (green), and the status colour follows each value.
        phone.exec("hold option_extract_btn 600");
        assertTrue(phone.device().commands().contains(16));
        await(() -> phone.device().get("SystemStatus_1.Option_2") == 1 && phone.device().lastCommand() == 0);
        await(() -> colour(R.id.option_right_top_status) == R.color.colorStutRed);
        phone.device().set("SystemStatus_1.Option_2", 4);
        await(() -> colour(R.id.option_right_top_status) == R.color.colorStutYellow);
        phone.exec("hold option_retract_btn 600");
        assertTrue(phone.device().commands().contains(17));
        await(() -> phone.device().get("SystemStatus_1.Option_2") == 2);
        await(() -> colour(R.id.option_right_top_status) == R.color.colorStutGreen);
    }

    @Test
    public void levellingReturnsToLevellingAndOptionsShowOnlyConfiguredSlidesEnabledWhileFree() throws Exception {
        // These presets leave only buttons 1 and 3 visible, as the table below expects.
        connect("SystemConfig_5.EEPROM_Slides_Activated", 0x0D, "SystemConfig_5.EEPROM_Slide3ToScreenPosition", 0x08);
        tap("Levelling_btn");
        // Levelling opens MainActivity, whose frame must hold the LevelingFragment.
        waitFor(MainActivity.class);
        await(() -> fragment() instanceof LevelingFragment);

        phone.exec("menu nav_options");
        answer(app.getString(R.string.extrawarning_alert_title), "positive");
        await(() -> fragment() instanceof OptionButtonFragment);
        // visible[i] is the expected visibility of ids[i].
        int[] visible = {View.VISIBLE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE};
        int[] ids = {R.id.Extra_1_btn, R.id.Extra_2_btn, R.id.Extra_3_btn, R.id.Extra_4_btn, R.id.Extra_5_btn, R.id.Extra_6_btn};
        for (int i = 0; i < ids.length; i++) {
            assertEquals("button " + (i + 1), visible[i], view(ids[i]).getVisibility());
        }
        assertTrue(view(R.id.Extra_3_btn).isEnabled());
        // Leaving the options and coming back must rebuild the fragment with the same buttons.
        phone.exec("menu nav_levelling");
        phone.exec("menu nav_options");
        answer(app.getString(R.string.extrawarning_alert_title), "positive");

        await(() -> fragment() instanceof OptionButtonFragment && view(R.id.Extra_3_btn).isShown());
        // The label is read once; the awaits below assume the same view stays in place across the
        // status changes.
        TextView label = (TextView) view(R.id.option_info_textview);
        phone.device().set(STATUS_BITS, 4);         // control in use
        await(() -> !view(R.id.Extra_3_btn).isEnabled() && label.isShown()
                && label.getText().toString().equals(app.getString(R.string.ControlInUse)));
        phone.device().set(STATUS_BITS, 1);         // controller error
        await(() -> label.getText().toString().equals(app.getString(R.string.Leveling_Error)));
        phone.device().set(STATUS_BITS, 0);
        await(() -> view(R.id.Extra_3_btn).isEnabled() && !label.isShown());
        phone.device().drop();
        // With the link dropped, slide 3 must be disabled and the label must show
        // NoActiveConnection.
        await(() -> !view(R.id.Extra_3_btn).isEnabled()
                && label.getText().toString().equals(app.getString(R.string.NoActiveConnection)));
    }

    @Test
    public void vacuumErrorAsksFirstAndTheSlideScreenShowsAirsealDisablesAndClosesOnErrors() throws Exception {
        // AIRSEAL starts at 4, the vacuum error value, so tapping slide 2 must ask first.
        connect("SystemConfig_5.EEPROM_Slide_UnlockInputAirSeal_Active", 0x01, WITHOUT, 0x03, AIRSEAL, 4);
        tap("Extra_btn");
        answer(app.getString(R.string.extrawarning_alert_title), "positive");
        tap("Extra_2_btn");
        // Declining keeps MainActivity in front; the second tap accepts and opens the slide
        // screen.
        answer(app.getString(R.string.OptionButton_VacuumError_Title), "negative");
        assertTrue(phone.activity() instanceof MainActivity);
        tap("Extra_2_btn");
        answer(app.getString(R.string.OptionButton_VacuumError_Title), "positive");
        waitFor(OptionActivity.class);
        // The airseal button stays hidden on slide 2's screen.
        assertEquals(View.GONE, view(R.id.airseal_btn).getVisibility());

        phone.device().set(STATUS_BITS, 4);         // control in use
        await(() -> !view(R.id.option_extract_btn).isEnabled() && !view(R.id.option_retract_btn).isEnabled()
                && ((TextView) view(R.id.option_error_textview)).getText().toString().equals(app.getString(R.string.ControlInUse)));
        phone.device().set(STATUS_BITS, 0);
        await(() -> view(R.id.option_extract_btn).isEnabled() && !view(R.id.option_error_textview).isShown());
        // A nonzero IO module error display value must close the slide screen back to
        // MainActivity.
        phone.device().set("SystemStatus_2.IO_Module_ErrorStatus_Display_flgs", 4);
        waitFor(MainActivity.class);

        phone.device().set("SystemStatus_2.IO_Module_ErrorStatus_Display_flgs", 0);
        phone.device().set(AIRSEAL, 2);             // vacuum
        // Also waits until MainActivity's parsed data holds the vacuum value 2, so slide 1 opens
        // with it already received.
        await(() -> view(R.id.Extra_1_btn).isEnabled() && MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue())
                .get_variable(MainActivity.SystemStatus_1.AirsealStatus_flgs.getValue()).byteValue == 2);
        openSlide(1);
        assertEquals(View.VISIBLE, view(R.id.airseal_btn).getVisibility());
        await(() -> shadowOf(view(R.id.airseal_btn).getBackground()).getCreatedFromResId() == R.drawable.airseal_vaccum);
        phone.device().set(AIRSEAL, 4);             // vacuum error
        waitFor(MainActivity.class);
    }

    @Test
    public void newFirmwareTakesEachSlidesOwnHandbrakeBit() throws Exception {
        connect(HANDBRAKE, 0, WITHOUT, 0x20);      // handbrake off; only slide 2 may move without it
        tap("Extra_btn");
        answer(app.getString(R.string.extrawarning_alert_title), "positive");
        openSlide(1);
        // With the handbrake off, slide 1 gets the only-retract warning.
        answer(app.getString(R.string.Options_VehicleNotOnHandbrake_OnlyRetract_Title), "positive");
        assertButtons(false, true);
        phone.exec("back");

        openSlide(2);
        // Slide 2 gets the plain handbrake warning, and both buttons stay disabled while it is
        // open. Declining returns to MainActivity; accepting enables both.
        answer(app.getString(R.string.Options_VehicleNotOnHandbrake_Title), null);
        assertButtons(false, false);
        phone.exec("button negative");
        waitFor(MainActivity.class);
        openSlide(2);
        answer(app.getString(R.string.Options_VehicleNotOnHandbrake_Title), "positive");
        assertButtons(true, true);
    }

    @Test
    public void olderFirmwareTakesTheGlobalHandbrakeFlag() throws Exception {
        // 21.163.000 is older than 163046; the global flags allow the slides without handbrake.
        connect("SoftwareEmbedded.SW_Embedded_app", 0x0142EBF8, HANDBRAKE, 0, "SystemConfig_4.EEPROM_Global_Status_flags", 0x02);
        tap("Extra_btn");
        answer(app.getString(R.string.extrawarning_alert_title), "positive");
        openSlide(1);
        // The plain warning is shown and both buttons are enabled, so the global flags decide here
        // rather than the slide's own bit.
        answer(app.getString(R.string.Options_VehicleNotOnHandbrake_Title), "positive");
        assertButtons(true, true);
    }

    /** A stored receiver and the stand-in set as given ("Module.Field", value, ...), connected: the landing page in front. */
    private void connect(Object... settings) throws Exception {
        // Overwrites the receiver list in the app's files directory before the session starts, so
        // startup sees exactly one stored receiver.
        File xml = new File(app.getFilesDir(), "HPClevelingV2.xml");
        Files.write(xml.toPath(), ("<receiverlist><receiver><devicename>Van</devicename>"
                + "<deviceaddress>AA:BB:CC:DD:EE:01</deviceaddress></receiver></receiverlist>").getBytes());
        phone = new Console().start();
        for (int i = 0; i < settings.length; i += 2) {
            phone.device().set((String) settings[i], (Integer) settings[i + 1]);
        }
        // Accepts the first dialog, then waits for the landing page.
        phone.exec("button positive");
        waitFor(LandingPageActivity.class);
    }

    /**
     * Fails unless the slide screen opens with the title for slide n.
     */
    private void openSlide(int n) {
        tap("Extra_" + n + "_btn");
        waitFor(OptionActivity.class);
        assertEquals(app.getString(R.string.Option_Title) + " " + n, title());
    }

    private void tap(String id) {
        String result = phone.exec("tap " + id);
        assertTrue(result, result.startsWith("ok"));
    }

    /** Waits for the dialog with that title, then taps its button (null: leaves it open). */
    private void answer(String title, String button) {
        // await fails the test if the title never shows within its 40 polls.
        await(() -> title.equals(dialogTitle()));
        if (button != null) {
            // Console must answer exactly "ok", so a missing button fails here.
            assertEquals("ok", phone.exec("button " + button));
        }
    }

    /**
     * Returns null when there is no dialog or the latest one is hidden.
     */
    private String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        // Warning dialogs carry their title in alert_warning_title. Any other dialog is cast to
        // android.app.AlertDialog to read its title, and String.valueOf turns a missing title into
        // "null".
        TextView warning = d.findViewById(R.id.alert_warning_title);
        return warning != null ? warning.getText().toString() : String.valueOf(shadowOf((AlertDialog) d).getTitle());
    }

    private void assertButtons(boolean extract, boolean retract) {
        assertEquals(extract, view(R.id.option_extract_btn).isEnabled());
        assertEquals(retract, view(R.id.option_retract_btn).isEnabled());
    }

    private String title() {
        // String.valueOf turns a null action bar title into "null", so the equality checks fail
        // rather than throw.
        return String.valueOf(((AppCompatActivity) phone.activity()).getSupportActionBar().getTitle());
    }

    private View view(int id) {
        return phone.activity().findViewById(id);
    }

    private Object fragment() {
        // The cast requires MainActivity in front, so callers wait for it first.
        return ((MainActivity) phone.activity()).getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** The colour resource the status view shows (0 when none of the three). */
    private int colour(int id) {
        // The background must be a ColorDrawable. Its ARGB value is matched against each resource
        // resolved through app.getColor.
        int shown = ((ColorDrawable) view(id).getBackground()).getColor();
        for (int c : new int[] {R.color.colorStutRed, R.color.colorStutGreen, R.color.colorStutYellow}) {
            if (app.getColor(c) == shown) {
                return c;
            }
        }
        return 0;
    }

    private void waitFor(Class<? extends Activity> screen) {
        await(() -> screen.isInstance(phone.activity()));
    }

    private void await(BooleanSupplier condition) {
        // Up to 40 waits of 100 ms. The condition is evaluated once more for the assertion, so one
        // that turns true during the last wait still passes.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            phone.exec("wait 100");
        }
        assertTrue(condition.getAsBoolean());
    }
}
