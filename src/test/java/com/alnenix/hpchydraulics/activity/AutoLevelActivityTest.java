/*
 * Drives the auto-level screen through the scripted Console phone. Each test opens the levelling
 * screen with a connected stub controller and taps one levelling button. It then checks the label,
 * status image, progress bar and stop button, along with the command numbers the stub device
 * records. The helpers start, label and commandsFromNowOn all read phone, so a test must set it
 * from LevelingFragmentTest.levellingScreen before calling them.
 */
package com.alnenix.hpchydraulics.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alnenix.hpchydraulics.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.Console;

@RunWith(RobolectricTestRunner.class)
public class AutoLevelActivityTest {
    /**
     * Set by each test from LevelingFragmentTest.levellingScreen; it stays null when a test fails
     * before that, which closeTheApp checks before closing.
     */
    private Console phone;

    @After
    public void closeTheApp() {
        if (phone != null) {
            phone.close();
        }
    }

    /** Taps a levelling button and lets the run go a few frames. */
    private Activity start(String button) {
        // The 150 ms wait lets the activity open and send its first frames, so callers can check
        // that the commands already contain the run's type: 2 for Autolevel2_btn and 5 for
        // Stabilize_btn, as the tests assert.
        phone.exec("tap " + button);
        phone.exec("wait 150");
        // Fails at once when the tap did not open AutoLevelActivity, for example when the
        // levelling screen showed a dialog instead.
        assertTrue(phone.activity() instanceof AutoLevelActivity);
        return phone.activity();
    }

    private String label() {
        return ((TextView) phone.activity().findViewById(R.id.autolevel_Label)).getText().toString();
    }

    private static int resource(Drawable d) {
        // Robolectric's shadow keeps the resource id a drawable was created from, so the status
        // image and cylinder backgrounds can be compared with R ids instead of pixels.
        return shadowOf(d).getCreatedFromResId();
    }

    /** The commands sent from here on, after the frames already on their way. */
    private List<Integer> commandsFromNowOn(int ms) {
        // The first 100 ms wait lets frames already queued arrive before counting, so they are not
        // included. With 10 commands counted here and 14 after the second wait, the result holds
        // the last 4 as a view over the list that commands() returned.
        phone.exec("wait 100");
        int from = phone.device().commands().size();
        phone.exec("wait " + ms);
        List<Integer> commands = phone.device().commands();
        return commands.subList(from, commands.size());
    }

    @Test
    public void autoLevelSendsItsTypeUntilDoneThenShowsDoneAndTheCylinders() throws Exception {
        // With 0x3F all six levelling buttons come up enabled, as LevelingFragmentTest asserts, so
        // every start button used here can be tapped.
        phone = LevelingFragmentTest.levellingScreen(0x3F);
        Activity a = start("Autolevel2_btn");
        assertEquals("Auto-level 2", ((AppCompatActivity) a).getSupportActionBar().getTitle().toString());
        // until polls at most 60 times 50 ms, three seconds of simulated time, for the label to
        // read Done.
        LevelingFragmentTest.until(phone, () -> label().equals("Done"));
        assertTrue(phone.device().commands().contains(2));
        assertEquals(R.mipmap.ic_leveling_done, resource(((ImageView) a.findViewById(R.id.autolevel_status_image)).getDrawable()));
        assertEquals(View.GONE, a.findViewById(R.id.autolevel_progressbar).getVisibility());
        assertEquals("Close", ((TextView) a.findViewById(R.id.autolevel_Stop_btn)).getText().toString());
        // After Done the app goes on sending only command 0.
        assertTrue(commandsFromNowOn(200).stream().allMatch(c -> c == 0));
        // The controller ends a run with the cylinders extended and the vehicle level.
        assertEquals(R.drawable.manual_stut_out_pressure, resource(a.findViewById(R.id.stut_back_right_btn).getBackground()));
        // Changing the axis after the run has ended checks that the bubble keeps following the
        // controller's readings.
        phone.device().set("SystemStatus_2.LeftRightAxis", 18140);
        phone.exec("wait 300");
        assertEquals(20, a.findViewById(R.id.camper_bubble).getPaddingRight());

        // Once the run is done the stop button reads Close and returns to MainActivity.
        phone.exec("tap autolevel_Stop_btn");
        assertTrue(phone.activity() instanceof MainActivity);
    }

    @Test
    public void stopShowsStoppedAndSendsZeroThenReleasingTheHandbrakeCloses() throws Exception {
        phone = LevelingFragmentTest.levellingScreen(0x3F);
        Activity a = start("Stabilize_btn");
        assertTrue(phone.device().commands().contains(5));
        // Stopping a running stabilize keeps the auto-level screen open and only changes its label
        // and icon; the commands from then on must all be 0.
        phone.exec("tap autolevel_Stop_btn");
        assertEquals("Stopped by user", label());
        assertEquals(R.mipmap.ic_leveling_fail, resource(((ImageView) a.findViewById(R.id.autolevel_status_image)).getDrawable()));
        assertTrue(commandsFromNowOn(200).stream().allMatch(c -> c == 0));

        // Clearing these flags clears bit 4, which MainActivity reads as HandBrake_flg, and within
        // 300 ms the screen goes back to MainActivity.
        phone.device().set("SystemStatus_1.IO_Module_Status_flgs", 0);
        phone.exec("wait 300");
        assertTrue(phone.activity() instanceof MainActivity);
    }

    @Test
    public void failureShowsOneLinePerErrorBitAndStopOnAVacuumErrorShowsIt() throws Exception {
        phone = LevelingFragmentTest.levellingScreen(0x3F);
        Activity a = start("Autolevel1_btn");
        // The display flags 0x05 have bits 0 and 2 set, and the expected text holds exactly two
        // lines, one per bit in bit order, then a blank line and the pointer to the display.
        // Status_Bits 1 sets the bit MainActivity reads as RxErrorStatus1_Active.
        phone.device().set("SystemStatus_2.IO_Module_ErrorStatus_Display_flgs", 0x05);
        phone.device().set("SystemStatus_2.Status_Bits", 1);
        // The label starts with "Auto-leveling" while the run is going, so this waits for the
        // failure text to replace it.
        LevelingFragmentTest.until(phone, () -> !label().startsWith("Auto-leveling"));
        assertEquals("Out of range\nPressure sensor not active\n\nSee the display for details.", label());
        assertEquals(R.mipmap.ic_leveling_fail, resource(((ImageView) a.findViewById(R.id.autolevel_status_image)).getDrawable()));
        assertTrue(commandsFromNowOn(200).stream().allMatch(c -> c == 0));
        // Closes the failed run before the errors are cleared for the second run.
        phone.exec("tap autolevel_Stop_btn");

        phone.device().set("SystemStatus_2.IO_Module_ErrorStatus_Display_flgs", 0);
        phone.device().set("SystemStatus_2.Status_Bits", 0);
        // With the errors cleared and airseal flag 0x04 set, stopping the next run shows the
        // vacuum error instead of "Stopped by user".
        phone.device().set("SystemStatus_1.AirsealStatus_flgs", 0x04);
        // Lets the levelling screen see the cleared errors and enable its buttons again before
        // start taps one.
        phone.exec("wait 300");
        a = start("AutolevelTank_btn");
        phone.exec("tap autolevel_Stop_btn");
        assertEquals("Airseal vacuum error\n\nSee the display for details.", label());
        assertNotNull(((Toolbar) a.findViewById(R.id.toolbar)).getLogo());
    }
}
