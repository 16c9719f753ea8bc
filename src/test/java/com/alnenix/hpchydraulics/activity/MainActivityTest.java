/*
 * Besides driving the app through the Console, the test listens on the local broadcasts the app
 * uses. When the link comes up, signalled by a broadcast without a frame, it sets up the stub
 * controller and installs a trace that records "<- Module" for each frame the controller gets. For
 * each frame it records "app Module" and keeps the latest SystemStatus_2 frame. The order of
 * events then shows whether the app asks for each configuration part only after the previous
 * answer. Decoded values, frame checks, drawer screens and lost-link handling are read from
 * MainActivity's statics and views.
 */
package com.alnenix.hpchydraulics.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnenix.hpchydraulics.BuildConfig;
import com.alnenix.hpchydraulics.R;
import com.alnenix.hpchydraulics.configdata.Module;
import com.alnenix.hpchydraulics.configdata.Variable;
import com.alnenix.hpchydraulics.functions.Functions;
import com.alnenix.hpchydraulics.receivers.Receivers;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import stubs.Console;
import stubs.Controller;

/** Connecting (ConnectUITimer, ConnectConfigTimer, UartService), the frame decoder, a lost link, the drawer and the info screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The only stored receiver's address, also used to find the GATT connection in the Bluetooth
     * shadow.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private final Console phone = new Console();
    private final Application app = RuntimeEnvironment.getApplication();
    // In order: "<- Module" when the controller gets a frame, "app Module" when the app gets one.
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Replaced by start; run inside the receiver once the link is up, before any frame.
     */
    private Consumer<Controller> setup = device -> { };
    /**
     * Run once, when the second event is recorded, which is right after the app gets its first
     * answer.
     */
    private Runnable onFirstAnswer = () -> { };
    private byte[] lastStatus2;
    private final BroadcastReceiver received = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] frame = intent.getByteArrayExtra(UartService.EXTRA_DATA);
            // A broadcast without EXTRA_DATA is treated as the connected event, since both actions
            // share this receiver.
            if (frame == null) {
                setup.accept(phone.device());
                phone.device().setTrace(new PrintStream(new ByteArrayOutputStream()) {
                    @Override
                    public void println(String line) {
                        // Keeps only lines starting "controller <- " and records their third word;
                        // such a line becomes "<- " followed by that word.
                        if (line.startsWith("controller <- ")) {
                            events.add("<- " + line.split(" ")[2]);
                        }
                    }
                });
                return;
            }
            // While the configuration loads, the app gets each answer a while after it came, so
            // that a part asked for too early shows.
            LockSupport.parkNanos(events.size() < 2 * MainActivity.ConfigSize ? 100_000_000L : 0);
            // The first byte names the module, counted from 0x21: 0x21 is the first Module value
            // and 0x23 the third, which is the SystemStatus_2 frame kept on the next line.
            events.add("app " + MainActivity.Module.values()[frame[0] - 0x21]);
            lastStatus2 = frame[0] == 0x23 ? frame : lastStatus2;
            // The first two events are "<- ConnectData" and "app ConnectData", as the cancel test
            // asserts.
            if (events.size() == 2) {
                onFirstAnswer.run();
            }
        }
    };

    /**
     * Starts with the one stored receiver in range, so the app connects to it. Once the link is up,
     * before the first frame, the controller is set up and traced.
     */
    private void start(Consumer<Controller> setup) throws Exception {
        this.setup = setup;
        new Receivers().addReceiver("Van", ADDRESS, app);
        // Stored before boot, so the launched app reads the setting.
        Functions.saveSharedSetting(app, MainActivity.PREF_USER_DISCLAIMER_DONT_SHOW, "true");
        phone.boot();
        IntentFilter filter = new IntentFilter(UartService.ACTION_GATT_CONNECTED);
        filter.addAction(UartService.ACTION_DATA_AVAILABLE);
        // Registered after boot but before launch, so the first connected broadcast is caught.
        LocalBroadcastManager.getInstance(app).registerReceiver(received, filter);
        phone.exec("launch");
    }

    /** Lets time pass until the configuration is loaded; MainActivity when it is in front. */
    private MainActivity loaded() {
        // Up to 300 rounds of 20 ms, six seconds; the screen dump becomes the failure message.
        for (int i = 0; i < 300 && !MainActivity.ConfigReceived_flg; i++) {
            phone.exec("wait 20");
        }
        phone.exec("wait 200");
        assertTrue(phone.exec("screen"), MainActivity.ConfigReceived_flg);
        // null when another activity, such as LandingPageActivity, is in front.
        return phone.activity() instanceof MainActivity ? (MainActivity) phone.activity() : null;
    }

    private static void noSlides(Controller device) {
        device.set("SystemConfig_5.EEPROM_Slides_Activated", 0);
    }

    /** Closes the app, so that its timers stop before the next test. */
    @After
    public void closeTheApp() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(received);
        phone.close();
    }

    private static Dialog dialog() {
        // The first dialog still showing among all those shown since boot, or null.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).findFirst().orElse(null);
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private static boolean connectedItemsVisible(MainActivity main) {
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // The two items must always be shown or hidden together; each call checks that.
        assertEquals(menu.findItem(R.id.nav_levelling).isVisible(), menu.findItem(R.id.nav_options).isVisible());
        return menu.findItem(R.id.nav_levelling).isVisible();
    }

    private static List<String> texts(MainActivity main, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(((TextView) main.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private void deliver(byte[] frame) {
        // sendBroadcastSync delivers at once on this thread to every registered receiver, the
        // app's and this test's, so the flags can be read straight after.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(UartService.ACTION_DATA_AVAILABLE).putExtra(UartService.EXTRA_DATA, frame));
    }

    @Test
    public void connectingLoadsTheConfigOnePartAtATimeUnderAMovingProgressDialog() throws Exception {
        start(device -> { });
        loaded();

        // The first dialog shown is the progress dialog. Once loading ends it is closed, and its
        // progress has moved past 1.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertFalse(progress.isShowing());
        assertTrue(String.valueOf(progress.getProgress()), progress.getProgress() > 1);
        // The TX characteristic's notification descriptor must hold the enable value, which lets
        // the controller's frames reach the app.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS))
                .getBluetoothGatts().get(0).getService(UartService.MELODY_SERVICE_UUID).getCharacteristic(UartService.TX_CHAR_UUID)
                .getDescriptor(UartService.CCCD).getValue());
        List<String> expected = new ArrayList<>();
        // One request and one answer per configuration part, in Module order; a ConfigSize of 3
        // gives six entries.
        for (MainActivity.Module module : Arrays.asList(MainActivity.Module.values()).subList(0, MainActivity.ConfigSize)) {
            expected.addAll(Arrays.asList("<- " + module, "app " + module));
        }
        // Only the first entries are compared, since status frames go on after loading. Math.min
        // makes a short list fail the comparison instead of throwing from subList.
        assertEquals(expected, events.subList(0, Math.min(events.size(), expected.size())));
        // Slides are activated: the landing page, then levelling.
        assertTrue(phone.activity() instanceof LandingPageActivity);
        phone.exec("tap Levelling_btn");
        assertTrue(shown((MainActivity) phone.activity()) instanceof LevelingFragment);
    }

    @Test
    public void cancelWhileLoadingDisconnectsAndStops() throws Exception {
        // Presses the progress dialog's cancel button right after the first answer arrives.
        onFirstAnswer = () -> ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        start(device -> { });
        phone.exec("wait 1000");

        // After the cancel the app asks for no further part.
        assertEquals(Arrays.asList("<- ConnectData", "app ConnectData"), events);
        assertNull(dialog());
        assertFalse(phone.device().isConnected());
        assertFalse(MainActivity.ConfigReceived_flg);
    }

    @Test
    public void withoutStutsOnlyTheSlidesScreenOpens() throws Exception {
        start(device -> {
            // With stuts and slides both off, loading sets Slides_Only and opens the options
            // screen.
            device.set("SystemConfig_1.EEPROM_Stuts_Activated", 0);
            noSlides(device);
        });
        MainActivity main = loaded();

        assertTrue(MainActivity.Slides_Only);
        assertEquals(app.getString(R.string.Options_Title), main.getSupportActionBar().getTitle());
        assertTrue(shown(main) instanceof OptionButtonFragment);
    }

    @Test
    public void everyModuleIsDecodedAsTheControllerSentItAndABadFrameChangesNothing() throws Exception {
        // Every field gets a value of its own, so a field read from the wrong bytes shows.
        Map<String, Integer> fields = new LinkedHashMap<>();
        for (Class<?> c : MainActivity.class.getDeclaredClasses()) {
            // Every enum nested in MainActivity other than Module lists the fields of one module,
            // and "Enum.Constant" matches the controller's field name.
            for (Object field : c.isEnum() && c != MainActivity.Module.class ? c.getEnumConstants() : new Object[0]) {
                String name = c.getSimpleName() + "." + field;
                // Connection_cnt fields and ConnectData fields are not set here, so they are left
                // out of the comparison.
                if (!name.endsWith("Connection_cnt") && !name.startsWith("ConnectData.")) {
                    // Values 0x10, 0x11 and so on, one per field in order, so no two fields share
                    // a value.
                    fields.put(name, 0x10 + fields.size());
                }
            }
        }
        start(device -> fields.forEach(device::set));
        loaded();

        Controller device = phone.device();
        int compared = 0;
        for (Module module : MainActivity.bluetoothdata.Module_list) {
            for (Variable v : module.Variable_list) {
                String name = module.Name + "." + v.Name;
                if (fields.containsKey(name)) {
                    // The mask reads the controller's int as unsigned, so a value with the top bit
                    // set compares as sent.
                    long sent = device.get(name) & 0xFFFFFFFFL;
                    // The decoder fills one of the value fields; the others stay 0.
                    long got = v.byteArrayValue == null ? v.byteValue + v.shortValue + v.intValue : v.byteArrayValue.length == 8
                            ? Long.parseLong(new String(v.byteArrayValue, StandardCharsets.US_ASCII), 16) : ByteBuffer.wrap(v.byteArrayValue).getInt();
                    // Only the low three bits of AutoStatus_flgs are kept: 0x1F sent reads back as
                    // 7.
                    assertEquals(name, name.endsWith("AutoStatus_flgs") ? sent & 7 : sent, got);
                    compared++;
                }
            }
        }
        assertEquals(fields.size(), compared);
        int code = MainActivity.bluetoothdata.get_module(0x21).get_variable(MainActivity.ConnectData.Connectcode.getValue()).intValue;
        // The connect code is four ASCII characters packed into one int.
        assertEquals("1234", new String(Functions.IntegerToByteArray(code), StandardCharsets.US_ASCII));
        int bits = device.get("SystemStatus_2.Status_Bits"), io = device.get("SystemStatus_1.IO_Module_Status_flgs");
        // Each flag comes from one bit. RxAccuspanningOK_bool is true when bit 2 is clear, and
        // HandBrake_flg is bit 4 of the IO flags.
        assertEquals(Arrays.asList((bits & 1) != 0, (bits & 2) == 0, (bits & 4) != 0, (bits & 8) != 0, (bits & 16) != 0, (io & 4) != 0),
                Arrays.asList(MainActivity.RxErrorStatus1_Active, MainActivity.RxAccuspanningOK_bool, MainActivity.BluetoothControlActief_flg,
                        MainActivity.TrailerType_Selected, MainActivity.SingleStutMode, MainActivity.HandBrake_flg));

        // A status frame with its left-right axis changed to FFFF: first under the old CRC, then
        // with its own CRC but one byte too many, then as it should be.
        assertFalse(MainActivity.False_CRC_flg || MainActivity.False_RxLength_flg);
        Variable axis = MainActivity.bluetoothdata.get_module(0x23).get_variable(MainActivity.SystemStatus_2.LeftRightAxis.getValue());
        int before = axis.intValue;
        byte[] frame = lastStatus2.clone();
        // Puts "FFFF" into bytes 2 to 5, the left-right axis, while the CRC in bytes 18 and 19
        // still belongs to the old content.
        System.arraycopy("FFFF".getBytes(StandardCharsets.US_ASCII), 0, frame, 2, 4);
        deliver(frame);
        assertTrue(MainActivity.False_CRC_flg);
        assertEquals(before, axis.intValue);
        // The CRC8 of bytes 0 to 17 goes into bytes 18 and 19 as two uppercase hex digits. The
        // frame is 20 bytes, so a copy of 21 is one byte too long.
        System.arraycopy(String.format("%02X", Functions.CRC8_Calculation(frame, 0, 18)).getBytes(StandardCharsets.US_ASCII), 0, frame, 18, 2);
        deliver(Arrays.copyOf(frame, 21));
        assertTrue(MainActivity.False_RxLength_flg);
        assertEquals(before, axis.intValue);
        deliver(frame);
        // Only the frame with both a valid CRC and the right length changes the axis.
        assertEquals(0xFFFF, axis.intValue);
    }

    @Test
    public void lostLinkShowsTheDialogOverTheFrontScreenWhichLeadsToTheDeviceManager() throws Exception {
        start(device -> { });
        loaded();
        assertTrue(phone.activity() instanceof LandingPageActivity);

        // The dialog appears over whatever screen is in front, here the landing page.
        phone.exec("device drop");
        String screen = phone.exec("screen");
        assertTrue(screen, screen.startsWith("activity: LandingPageActivity")
                && screen.contains("dialog: AlertDialog\n  title: " + app.getString(R.string.main_activity_disconnect_alertdialog_title)));
        // The neutral button leads to MainActivity showing the device manager, with the
        // connected-only drawer items hidden.
        phone.exec("button neutral");
        MainActivity main = (MainActivity) phone.activity();
        assertNull(dialog());
        assertTrue(shown(main) instanceof DeviceManagerFragment);
        assertEquals(app.getString(R.string.Fragment_DeviceManager), main.getSupportActionBar().getTitle());
        assertFalse(connectedItemsVisible(main));
    }

    @Test
    public void bluetoothOffIsHandledAsALostLinkAndCloseAppEndsTheApp() throws Exception {
        start(MainActivityTest::noSlides);
        loaded();

        // Switching Bluetooth off brings up the same dialog as a dropped link.
        phone.exec("bluetooth off");
        assertEquals(app.getString(R.string.main_activity_disconnect_alertdialog_title), shadowOf((AlertDialog) dialog()).getTitle());
        // Closed with the back key, it shows again for the next lost link.
        phone.exec("back");
        phone.exec("bluetooth on");
        phone.exec("menu nav_device_manager");
        phone.exec("tap card_view_row_button");
        phone.exec("wait 2500");
        phone.exec("bluetooth off");
        assertEquals(app.getString(R.string.main_activity_disconnect_alertdialog_title), shadowOf((AlertDialog) dialog()).getTitle());
        // The negative button closes the app, and no activity is left.
        phone.exec("button negative");
        assertNull(phone.activity());
    }

    @Test
    public void drawerOpensItsScreensWithTheirTitlesAndBackGoesToLevellingThenLeaves() throws Exception {
        start(MainActivityTest::noSlides);
        MainActivity main = loaded();
        assertTrue(connectedItemsVisible(main));
        String[] items = {"nav_options", "nav_levelling", "nav_device_manager", "nav_information"};
        String[] titles = {app.getString(R.string.Options_Title), "Van", app.getString(R.string.Fragment_DeviceManager),
            app.getString(R.string.infoscreen_title)};
        Class<?>[] screens = {OptionButtonFragment.class, LevelingFragment.class, DeviceManagerFragment.class, InfoFragment.class};
        for (int i = 0; i < items.length; i++) {
            phone.exec("menu " + items[i]);
            assertEquals(titles[i], main.getSupportActionBar().getTitle());
            assertEquals(screens[i], shown(main).getClass());
            if (i == 0) {
                // The dialog must be answered before the next drawer item can be chosen.
                phone.exec("button positive"); // the options screen's warning
            }
        }
        int[] versions = {R.id.abouttextView_Appversion, R.id.software_embedded_app, R.id.software_display, R.id.firmware};
        // The first version comes from the app's own build; the other three come from the
        // controller.
        assertEquals(Arrays.asList(BuildConfig.VERSION_NAME, "21.804.031", "20.190.524", "1.0.2"), texts(main, versions));

        // The device manager's Disconnect is a wanted disconnect: no dialog.
        phone.exec("menu nav_device_manager");
        phone.exec("tap card_view_row_button");
        phone.exec("wait 300");
        assertNull(dialog());
        assertFalse(phone.device().isConnected());
        assertFalse(connectedItemsVisible(main));
        phone.exec("menu nav_information");
        String notConnected = app.getString(R.string.infoscreen_notconnected);
        // Once disconnected, the three controller versions show the not-connected text.
        assertEquals(Arrays.asList(BuildConfig.VERSION_NAME, notConnected, notConnected, notConnected), texts(main, versions));

        // The first back returns to levelling, titled with the no-connection text; the second
        // leaves the app.
        phone.exec("back");
        assertTrue(shown(main) instanceof LevelingFragment);
        assertEquals(app.getString(R.string.NoActiveConnection), main.getSupportActionBar().getTitle());
        phone.exec("back");
        assertNull(phone.activity());
    }
}
