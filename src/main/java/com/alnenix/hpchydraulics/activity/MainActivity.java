/*
 * Hosts the app's main screen and its Bluetooth LE link to a receiver: it binds UartService,
 * listens for the service's local broadcasts and for adapter on/off changes, and swaps four
 * fragment types inside a navigation drawer. Each received 20-byte frame is checked for length and
 * checksum, then its first byte selects a module whose fields are decoded into the static
 * bluetoothdata store, while some status bits are copied into static flags. Connection state moves
 * from the TryToConnect fields to the Connected fields on GATT connect, counts as usable only once
 * services are discovered, and is wiped by handleDisconnect. Nearly all state is public static, so
 * it outlives a single instance and can be read by other classes. service_init runs in onCreate
 * before the first fragment load, and onDestroy undoes its binding and registrations.
 */
package com.alnenix.hpchydraulics.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.alnenix.hpchydraulics.R;
import com.alnenix.hpchydraulics.bluetoothscan.BluetoothLEScanAdapter;
import com.alnenix.hpchydraulics.bluetoothscan.BluetoothScanItemFound;
import com.alnenix.hpchydraulics.bluetoothscan.ScanningAdapter;
import com.alnenix.hpchydraulics.buttons.Buttons;
import com.alnenix.hpchydraulics.configdata.BluetoothData;
import com.alnenix.hpchydraulics.configdata.CreateConfigData;
import com.alnenix.hpchydraulics.functions.Functions;
import com.alnenix.hpchydraulics.interfaces.BluetoothDataObject;
import com.alnenix.hpchydraulics.interfaces.IOnFocusListenable;
import com.alnenix.hpchydraulics.other.ConnectUITimer;
import com.alnenix.hpchydraulics.receivers.Receivers;

import java.util.ArrayList;
import java.util.List;

/**
 * Static fields keep their values across instances, so a new MainActivity starts with whatever the
 * previous one left, apart from what onCreate and onDestroy reset explicitly.
 */
public class MainActivity extends MyBaseActivity {


    /**
     * Fragment tags; CURRENT_TAG holds one of them and loadHomeFragment passes it to replace, so
     * the tag of the shown fragment tells which drawer entry is active.
     */
    public static final String TAG_LEVELLING = "levelling";
    public static final String TAG_OPTIONS = "options";
    public static final String TAG_DEVICEMANAGER = "devicemanager";
    public static final String TAG_INFORMATION = "information";

    public static final String PREF_USER_DISCLAIMER_DONT_SHOW = "dont_show_disclaimer";

    // index to identify current nav menu item
    public static int navItemIndex = 0;

    // tags used to attach the fragments
    public static String CURRENT_TAG = TAG_LEVELLING;

    /**
     * The GATT-connected handler copies the TryToConnect pair into the Connected pair and then
     * empties the TryToConnect pair; handleDisconnect and onDestroy empty the Connected pair. An
     * empty string, not null, means no device.
     */
    public static String ConnectedDeviceAddress = "", TryToConnectDeviceAddress = "";
    public static String ConnectedDeviceName = "", TryToConnectDeviceName = "";

    public static String connectReceiverMACaddress = "", connectReceiverDeviceDescription = "";

    /**
     * Filled from the launch intent in onCreate; getStringExtra gives null when an extra is
     * absent, so these two can hold null rather than an empty string.
     */
    public static String Connect_To_DeviceName = "", Connect_To_DeviceAddress = "";

    /**
     * Shared for the whole process: receivers holds the known devices, loaded in onCreate and
     * searched by address on GATT connect, and bluetoothdata holds decoded frame values looked up
     * by module address and then by field key.
     */
    public static Receivers receivers = new Receivers();
    public static BluetoothData bluetoothdata = new BluetoothData();

    // BLE
    public static BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Set by mServiceConnection once the bind completes and cleared in onDestroy or when the
     * service connection is lost; between bindService and onServiceConnected it is still null.
     */
    public static UartService mService = null;

    private static final String TAG = MainActivity.class.getSimpleName();
    public static final int REQUEST_ENABLE_BT = 1;
    public static final int REQUEST_ACCESS_COURSE_LOCATION_PERMISSION = 1;
    public static final int REQUEST_ACCESS_FINE_LOCATION_PERMISSION = 2;
    public static final int REQUEST_BLUETOOTH_SCAN_PERMISSION = 3;
    public static final int REQUEST_CONNECT_PERMISSION = 4;

    public static int bluetoothConnectionStatus;

    /**
     * Request code of the landing page activity; onActivityResult reloads the current fragment
     * when a result with this code comes back.
     */
    private final int LAUNCH_ACTIVITY_LANDING = 2;

    public static Buttons buttons = new Buttons();

    /**
     * Created in onCreate; loadHomeFragment posts each fragment swap through it, so the swap runs
     * after the current main-thread message has finished.
     */
    private Handler mFragmentHandler;

    public static volatile boolean RxServiceNotFound = false;

    /**
     * Dismissed in onDestroy if it is still showing, so it is not left attached to a destroyed
     * window.
     */
    private ProgressDialog MyProgressDialog;

    /**
     * volatile makes a write by one thread visible to readers on other threads without further
     * locking.
     */
    public static volatile boolean loadConfig = false;
    public static volatile boolean goToAddActivty = false;
    /**
     * Starts true; the data handler sets it false after each frame that passes both the length and
     * checksum checks and decodes without throwing.
     */
    public static volatile boolean waitForResponse = true;
    /**
     * Turns true only on ACTION_GATT_SERVICES_DISCOVERED, not on GATT connect, and false in
     * handleDisconnect and onDestroy; drawer item visibility, the levelling title, focus reports
     * from the drawer and the lost-link dialog all depend on it.
     */
    public static volatile boolean DeviceConnected_flg = false;

    /**
     * This class only reads it: handleDisconnect offers the lost-link dialog only while it is true
     * and finishes the activity whenever it is false.
     */
    public static volatile boolean appInForeGround = false;

    public static boolean addDeviceProcedure = false;
    public static boolean saveToXML = false;

    /**
     * A true value keeps handleDisconnect from showing the lost-link dialog; handleDisconnect then
     * sets it back to false, so one true value covers exactly one disconnect.
     */
    public static boolean wantedDisconnect = false;
    /**
     * HandBrake_flg is refreshed from every valid SystemStatus_1 frame, BluetoothControlActief_flg
     * from every valid SystemStatus_2 frame.
     */
    public static boolean HandBrake_flg = false;
    public static boolean BluetoothControlActief_flg = false;

    /**
     * Both come from byte 14 of SystemStatus_2 frames, bit positions 3 and 4.
     */
    public static boolean TrailerType_Selected = false;
    public static boolean SingleStutMode = false;

    /**
     * Taken from byte 14 of SystemStatus_2 frames; RxAccuspanningOK_bool is true when bit 1 is
     * clear, RxErrorStatus1_Active when bit 0 is set.
     */
    public static boolean RxAccuspanningOK_bool = false;
    public static boolean RxErrorStatus1_Active = false;

    /**
     * Single-bit masks covering one byte, 1 through 0x80; test a flags value with &, e.g. 0x41 &
     * ErrorStatus1_AutoLevelTimeOut_flg gives 0x40, which is nonzero.
     */
    public static final int ErrorStatus1_OutOfRange_flg = 1;
    public static final int ErrorStatus1_CAN_Hoeksensor_Error_flg = 2;
    public static final int ErrorStatus1_PressuresensorNotActive_flg = 4;
    public static final int ErrorStatus1_Alarm_1_flg = 8;
    public static final int ErrorStatus1_Warning_flg = 0x10;
    public static final int ErrorStatus1_OutputOpenLoad_flg = 0x20;
    public static final int ErrorStatus1_AutoLevelTimeOut_flg = 0x40;
    public static final int ErrorStatus1_AutoLevelFailure_flg = 0x80;

    /**
     * Bit masks 1, 2 and 4, so a status value can be tested against each of them with &
     * independently.
     */
    public static final int Status_Extended = 1;
    public static final int Status_Retracted = 2;
    public static final int Status_Between = 4;

    /**
     * Same three mask values as the Status_ constants above.
     */
    public static final int StutStatus_Extended = 1;
    public static final int StutStatus_Retracted = 2;
    public static final int StutStatus_Between = 4;

    /**
     * The lost-link dialog; while it is non-null, handleDisconnect skips building another one, and
     * each of its exits sets it back to null.
     */
    private AlertDialog alertDialog;

    public static boolean ConfigReceived_flg = false;

    /**
     * Set by the data handler when a 20-byte frame fails its checksum, or when a frame has any
     * other length; this class never sets them back to false.
     */
    public static boolean False_CRC_flg = false;
    public static boolean False_RxLength_flg = false;

    public static boolean Single_mode_active = false;
    // Only screen slides activated
    public static boolean Slides_Only = false;

    // Show landingpage of slides
    public static boolean ShowLandingPage = false;

    /**
     * True from STATE_TURNING_ON until STATE_ON, as reported by mReceiver.
     */
    public static boolean Enableling_Bluetooth = false;

    /**
     * Count of module addresses from 0x21 to 0x2B; the data handler uses it to bound moduleIndex,
     * e.g. 0x2B - 0x21 = 10 is the last index below 11.
     */
    public static final int ConfigSize = 11;

    /**
     * Fixed switches; with Exception_LOGFILE_Enabled true, onCreate installs ExceptionHandler as
     * the default handler for uncaught exceptions on every thread.
     */
    public static final boolean Exception_LOGFILE_Enabled = true;
    public static final boolean DebugLog_Enabled = false;
    public static final boolean Emulator_Enabled = false;

    private NavigationView navigationView;
    private DrawerLayout drawer;
    private Toolbar toolbar;

    private final boolean shouldLoadHomeFragOnBackPress = true;
    /**
     * The fragment most recently committed by loadHomeFragment; onWindowFocusChanged forwards
     * focus changes to it.
     */
    private Fragment currentFragment = null;

    /**
     * Mirrors the most recent window-focus value passed to onWindowFocusChanged, including the
     * values the drawer listener passes in.
     */
    public static boolean LatestFocus = false;

    public static ActionBar actionBar;

    /**
     * Created in onCreate only when the launch intent carries connectMACaddress and the permission
     * check lets loading continue.
     */
    private ConnectUITimer connectUITimer = null;

    public static final int SendTimers_TimerValue_ms = 50;

    public static byte
            Tx_COMMAND_ACK_Sendcounter = 0,
            Tx_COMMAND_MessageNR_toSend = 35;

    /**
     * Command codes numbered 0 to 31 without gaps: modes 0-5, the stuts moves 6-13, slide moves
     * 14-21, the IO status request 22, the LF/LB/RF/RB stut moves 23-30 and the buzzer 31.
     */
    public static final byte
            CMD_Off = 0,
            CMD_auto_level_1 = 1,
            CMD_auto_level_2 = 2,
            CMD_auto_tank = 3,
            CMD_auto_store = 4,
            CMD_auto_stabilize = 5,

            CMD_stuts_links_extend = 6,
            CMD_stuts_links_retract = 7,
            CMD_stuts_rechts_extend = 8,
            CMD_stuts_rechts_retract = 9,
            CMD_stuts_voor_extend = 10,
            CMD_stuts_voor_retract = 11,
            CMD_stuts_achter_extend = 12,
            CMD_stuts_achter_retract = 13,

            CMD_slide_1_extend = 14,
            CMD_slide_1_retract = 15,
            CMD_slide_2_extend = 16,
            CMD_slide_2_retract = 17,
            CMD_slide_3_extend = 18,
            CMD_slide_3_retract = 19,
            CMD_slide_4_extend = 20,
            CMD_slide_4_retract = 21,

            CMD_send_IO_status = 22,

            CMD_stut_LF_extend = 23,
            CMD_stut_LF_retract = 24,
            CMD_stut_LB_extend = 25,
            CMD_stut_LB_retract = 26,
            CMD_stut_RF_extend = 27,
            CMD_stut_RF_retract = 28,
            CMD_stut_RB_extend = 29,
            CMD_stut_RB_retract = 30,

            CMD_buzzer = 31;

    /**
     * Each received frame starts with one of these addresses; the data handler switches on them
     * and bluetoothdata stores each module under its address. Every constant passes an explicit
     * address, 0x21 to 0x2B in sequence plus 0x7F.
     */
    public enum Module {

        ConnectData(0x21),
        SystemStatus_1(0x22),
        SystemStatus_2(0x23),
        ErrorStatus(0x24),
        SoftwareEmbedded(0x25),
        SoftwareDisplay(0x26),
        SystemConfig_1(0x27),
        SystemConfig_2(0x28),
        SystemConfig_3(0x29),
        SystemConfig_4(0x2A),
        SystemConfig_5(0x2B),
        CommunicationError(0x7F);

        private final int address;
        Module(){
            this.address = this.ordinal();
        }
        Module(int address){
            this.address = address;
        }
        /**
         * The data handler also compares the private address field directly, since it lives in the
         * enclosing class.
         */
        public int getValue(){
            return address;
        }
    }

    /**
     * Field keys for module 0x21; ICP is read from byte 1, but Connectcode's value 2 is only a
     * storage key, because the decoder reads the code from byte 4 onward.
     */
    public enum ConnectData{
        ICP(1),
        Connectcode(2);

        private final int value;

        ConnectData(int val){
            this.value = val;
        }

        public int getValue(){
            return value;
        }
    }

    /**
     * Keys for module 0x24; each equals the frame offset its field is read from, byte 1 for Alarm
     * and an int starting at byte 2 for AlarmNumber.
     */
    public enum ErrorStatus{
        Alarm(1),
        AlarmNumber(2);

        private final int value;

        ErrorStatus(int val){
            this.value = val;
        }

        public int getValue(){
            return value;
        }
    }

    /**
     * Keys for module 0x25; each key equals the first frame byte copied into it, 8 bytes from
     * offset 1 and 8 bytes from offset 9.
     */
    public enum SoftwareEmbedded{
        SW_Embedded_app(1),
        SW_bootloader(9);

        private final int value;

        SoftwareEmbedded(int val){value = val;}

        public int getValue(){
            return value;
        }
    }

    /**
     * Same layout as SoftwareEmbedded for module 0x26, except only 4 bytes are copied from offset
     * 9.
     */
    public enum SoftwareDisplay{
        Display_software_number(1),
        Melody_firmware_versie(9);

        private final int value;

        SoftwareDisplay(int registerValue){
            this.value = registerValue;
        }

        public int getValue(){
            return value;
        }
    }

    /**
     * Keys for module 0x27; each value is also the offset the decoder reads from: ints start at 1
     * and 5, four bytes apart, and the short at 9 and 10. The decoder hard-codes these offsets, so
     * a change here must be matched there.
     */
    public enum SystemConfig_1{

        EEPROM_Auto_Level_FB_Axis(1),
        EEPROM_Auto_Level_LR_Axis(5),
        EEPROM_Stuts_Activated(9);

        private final int value;

        SystemConfig_1(int registervalue){
            this.value = registervalue;
        }

        public int getValue(){
            return value;
        }
    }

    /**
     * Keys for module 0x28: eight two-byte fields at odd offsets 1 to 15, each key equal to the
     * offset of its first byte; byte 17 is not decoded.
     */
    public enum SystemConfig_2{
        EEPROM_StabDrukLinks_Set(1),
        EEPROM_StabDrukRechts_Set(3),
        EEPROM_StabDrukVoor_Set(5),
        EEPROM_StabDrukAchter_Set(7),
        EEPROM_VoorDruk_Set(9),
        EEPROM_RetourDruk_Set(11),
        EEPROM_NatrekDruk_Set(13),
        EEPROM_Abs_Max_Druk_Set(15);

        private final int value;

        SystemConfig_2(int registervalue){
            this.value = registervalue;
        }

        public int getValue(){
            return value;
        }
    }

    /**
     * Keys for module 0x29: three int fields read starting at offsets 1, 5 and 9.
     */
    public enum SystemConfig_3{
        EEPROM_MaxPressureTimeout_Set(1),
        EEPROM_MaxAutoLevelTimeout_Set(5),
        EEPROM_ReStabilizeAfterLevelingTime_Set(9);

        private final int value;

        SystemConfig_3(int registervalue){
            this.value = registervalue;
        }

        public int getValue(){
            return value;
        }
    }

    /**
     * Keys for module 0x2A; keys equal offsets, but the field at 13 is a single byte, so the next
     * field starts at 14 instead of continuing the odd pattern at 15.
     */
    public enum SystemConfig_4{
        EEPROM_ElectSettings(1),
        EEPROM_SensorOffset_FB_Set(3),
        EEPROM_SensorOffset_LR_Set(5),
        EEPROM_UserFunctions_Set(7),
        EEPROM_SelectWirelessControl(9),
        EEPROM_ElectSettings2(11),
        EEPROM_Global_Status_flags(13),
        EEPROM_UseSlideWithoutxxx_Set(14);

        private final int value;

        SystemConfig_4(int registervalue){
            this.value = registervalue;
        }

        public int getValue(){
            return value;
        }
    }

    /**
     * Keys for module 0x2B: eight two-byte fields at offsets 1 to 15; EEPROM_Slides_Activated also
     * decides whether the landing page is shown.
     */
    public enum SystemConfig_5{
        EEPROM_SlideExtendDruk_set(1),
        EEPROM_SlideRetractDruk_Set(3),
        EEPROM_Slide1ToScreenPosition(5),
        EEPROM_Slide2ToScreenPosition(7),
        EEPROM_Slide3ToScreenPosition(9),
        EEPROM_Slide4ToScreenPosition(11),
        EEPROM_Slides_Activated(13),
        EEPROM_Slide_UnlockInputAirSeal_Active(15);

        private final int value;

        SystemConfig_5(int registervalue){
            this.value = registervalue;
        }

        public int getValue(){
            return value;
        }
    }

    /**
     * Keys for module 0x22; single bytes sit at offsets 2 to 10, AutoStatus_flgs spans 11 and 12,
     * and two-byte fields start at 13 and 15. Connection_cnt is never stored under its key: byte 1
     * goes to Receive_Package_cnt instead.
     */
    public enum SystemStatus_1{
        Connection_cnt(1),
        Cylinder_LeftFront(2),
        Cylinder_RightFront(3),
        Cylinder_LeftBack(4),
        Cylinder_RightBack(5),
        Option_1(6),
        Option_2(7),
        Option_3(8),
        Option_4(9),
        AirsealStatus_flgs(10),
        AutoStatus_flgs(11),
        Stut_Active_Status(13),
        IO_Module_Status_flgs(15),
        IO_Module_Status_flgs2(17);

        private final int value;

        SystemStatus_1(int registervalue){
            this.value = registervalue;
        }

        public int getValue(){
            return value;
        }
    }

    /**
     * Keys for module 0x23: ints at 2, 6 and 10, then Status_Bits as the single byte 14, whose raw
     * bits also set five static flags. As with SystemStatus_1, byte 1 feeds Receive_Package_cnt
     * rather than Connection_cnt.
     */
    public enum SystemStatus_2{
        Connection_cnt(1),
        LeftRightAxis(2),
        FrontBackAxis(6),
        A_IN_V_IN_Filter(10),
        Status_Bits(14),
        IO_Module_ErrorStatus_Display_flgs(15),
        VB_AIR_Status_flgs(17);

        private final int value;

        SystemStatus_2(int registervalue){
            this.value = registervalue;
        }

        public int getValue(){
            return value;
        }
    }

    public static Boolean mScanning = false;
    /**
     * Set back to 0 by each frame that passes the checksum; this class does nothing else with it.
     */
    public static int RxStillComing_tmr = 0;

    /**
     * Order matters: the exception handler and lifecycle observer come first, the layout before
     * any findViewById, and service_init before the first fragment load, so UartService broadcasts
     * have a receiver from the start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Exception_LOGFILE_Enabled) {
            // implement exception handler
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        }

        // This is the framework action bar; the toolbar installed just below is what
        // setToolbarTitle reaches through getSupportActionBar.
        actionBar = this.getActionBar();

        Log.d(TAG, "onCreate()");

        AppLifecycleObserver appLifecycleObserver = new AppLifecycleObserver();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(appLifecycleObserver);

        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        new CreateConfigData().Exucuter();
        Functions.ClearConfigs();

        // Launch extras: each getStringExtra gives null when its extra is missing, and getIntExtra
        // falls back to 0.
        Connect_To_DeviceAddress = getIntent().getStringExtra("deviceAddress");
        Connect_To_DeviceName = getIntent().getStringExtra("deviceName");
        StartupFoundDeviceCount = getIntent().getIntExtra("DeviceCounter", 0);
        MACaddressConnect = getIntent().getStringExtra("connectMACaddress");
        // autoConnectMACaddress alone decides whether the automatic connect timer starts.
        // MACaddressConnect holds the same extra.
        String autoConnectMACaddress = getIntent().getStringExtra("connectMACaddress");
        // Either of these flags makes the device manager the starting screen below.
        boolean goToDeviceManager = getIntent().getBooleanExtra("GoToDeviceManager", false);
        goToAddActivty = getIntent().getBooleanExtra("GoToAddActivity", false);

        // Loads the stored receiver list; the GATT-connected handler later searches it by address
        // to set ConnectedDevicePosition.
        receivers.getAllReceivers(this);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Without a Bluetooth adapter the activity ends here, before service_init, so onDestroy
        // still runs but finds nothing registered; its try/catch absorbs the failing unregister.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mFragmentHandler = new Handler();

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Binds UartService and registers both broadcast receivers before any fragment is loaded.
        service_init();

        // initializing navigation menu
        setUpNavigationView();
        Log.d(TAG, "onCreate  checkSelfPermisson: " + this.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT));
        // From API level S on, BLUETOOTH_CONNECT must be granted; without it only the permission
        // dialog appears, with no fragment and no auto-connect timer. Below S the version test
        // fails and the else branch always runs.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            displayNeverAskAgainDialog();
        } else {
            // Starting screen: the device manager when an extra asks for it, otherwise options
            // when only slides exist, otherwise levelling. Slides_Only is whatever the last 0x27
            // frame set, false on a fresh process.
            if (goToDeviceManager || goToAddActivty) {
                navItemIndex = 2;
                CURRENT_TAG = TAG_DEVICEMANAGER;
            } else {
                if (Slides_Only) {
                    navItemIndex = 1;
                    CURRENT_TAG = TAG_OPTIONS;
                } else {
                    navItemIndex = 0;
                    CURRENT_TAG = TAG_LEVELLING;
                }
            }
            loadHomeFragment();

            // Auto-connect starts only when the launch intent carried connectMACaddress.
            if (autoConnectMACaddress != null) {
                connectUITimer = new ConnectUITimer();
                connectUITimer.startUIConnectTimer(this, autoConnectMACaddress, this, false);
            }
        }
        // Runs on both branches, so levelling and options are hidden until a device reports its
        // services.
        disableMenuItems();

        // mProgress is static, so each new instance replaces it with a non-cancelable
        // indeterminate dialog tied to itself.
        mProgress = new ProgressDialog(this);
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);

        MyProgressDialog = new ProgressDialog(MainActivity.this);
    }

    /**
     * Permission can be withdrawn while the activity is stopped; on return the device manager is
     * shown in that case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart()");

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            goToDeviceManager();
        }
    }

    /**
     * Switches to the device manager through the same loadHomeFragment path a drawer click takes,
     * including the checked menu state and toolbar title.
     */
    public void goToDeviceManager() {
        navItemIndex = 2;
        CURRENT_TAG = TAG_DEVICEMANAGER;
        loadHomeFragment();
    }

    /**
     * Tears down roughly in reverse of onCreate: dialog, receivers, GATT link, service binding,
     * then the static connection fields, so a later instance starts disconnected.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        if (MyProgressDialog != null && MyProgressDialog.isShowing()) {
            MyProgressDialog.dismiss();
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
            unregisterReceiver(mReceiver);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
        // A live link is disconnected before the service is unbound and stopped.
        if (DeviceConnected_flg) {
            mService.disconnect();
        }

        // mService is only non-null after onServiceConnected, so unbindService runs only for a
        // completed bind; stopSelf then ends the service itself.
        if (mService != null) {
            unbindService(mServiceConnection);
            mService.stopSelf();
            mService = null;
        }
        ConnectedDeviceAddress = "";
        ConnectedDeviceName = "";
        DeviceConnected_flg = false;

        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * The scan list and its adapter are static and created lazily, so they survive a new instance
     * and are built once per process unless cleared elsewhere.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        if (bluetoothScanResultList == null) {
            bluetoothScanResultList = new ArrayList<>();
        }
        // Fill our adapter object with the found bluetooth devices
        if (mScanningAdapter == null) {
            mScanningAdapter = new BluetoothLEScanAdapter(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
    }

    /**
     * Besides the system, the drawer listener calls this with false on open and true on close
     * while connected, so the fragment treats the drawer as a focus change.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "              LatestFocus: " + LatestFocus + "  hasFocus: " + hasFocus);
        if (LatestFocus != hasFocus) {
            LatestFocus = hasFocus;
        }
        // Only fragments implementing IOnFocusListenable get the call; any other fragment receives
        // nothing.
        if (currentFragment instanceof IOnFocusListenable) {
            ((IOnFocusListenable)currentFragment).onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * Wires drawer item clicks to navItemIndex and CURRENT_TAG, and attaches a toggle that also
     * reports the drawer opening and closing as focus changes.
     */
    private void setUpNavigationView() {
        //Setting Navigation View Item Selected Listener to handle the item click of the navigation menu
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            // This method will trigger on item Click of navigation menu
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                //Check to see which item was being clicked and perform appropriate action
                switch (menuItem.getItemId()) {
                    // Each navItemIndex must equal the item's position in the menu, because
                    // selectNavMenu checks getItem(navItemIndex) and disableMenuItems addresses
                    // items 0 and 1 by position.
                    case R.id.nav_levelling:
                        navItemIndex = 0;
                        CURRENT_TAG = TAG_LEVELLING;
                        break;
                    case R.id.nav_options:
                        navItemIndex = 1;
                        CURRENT_TAG = TAG_OPTIONS;
                        break;

                    case R.id.nav_device_manager:
                        navItemIndex = 2;
                        CURRENT_TAG = TAG_DEVICEMANAGER;
                        break;
                    case R.id.nav_information:
                        navItemIndex = 3;
                        CURRENT_TAG = TAG_INFORMATION;
                        break;
                    // Unknown ids fall back to index 0 but keep the previous CURRENT_TAG.
                    default:
                        navItemIndex = 0;
                }

                // Make sure the selected item ends up in checked state
                if (menuItem.isChecked()) {
                    menuItem.setChecked(false);
                }
                menuItem.setChecked(true);

                // Picking the item already shown still replaces its fragment with a new instance,
                // unless loadHomeFragment returns early.
                loadHomeFragment();

                return true;
            }
        });

        //Setting the actionbarToggle to drawer layout
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.openDrawer, R.string.closeDrawer) {

            // Called when a drawer has settled in a completely closed state
            @Override
            public void onDrawerClosed(View drawerView) {
                // Closing the drawer while connected is reported to the fragment as regained
                // focus.
                if (DeviceConnected_flg) {
                    onWindowFocusChanged(true);
                }
                super.onDrawerClosed(drawerView);
            }

            // Called when a drawer has settled in a completely open state.
            @Override
            public void onDrawerOpened(View drawerView) {
                // Opening reports lost focus, then re-applies Slides_Only to the levelling item in
                // case a config frame changed it while the drawer was shut.
                if (DeviceConnected_flg) {
                    onWindowFocusChanged(false);
                }
                if (DeviceConnected_flg) {
                    if (Slides_Only) {
                        navigationView.getMenu().getItem(0).setVisible(false);
                    } else {
                        navigationView.getMenu().getItem(0).setVisible(true);
                    }
                }
                super.onDrawerOpened(drawerView);
            }
        };

        //Setting the actionbarToggle to drawer layout
        drawer.addDrawerListener(actionBarDrawerToggle);

        //calling sync state is necessary or else your hamburger icon wont show up
        actionBarDrawerToggle.syncState();
    }

    /**
     * Back first closes an open drawer, then returns any other screen to levelling; only from
     * levelling does it reach the default behavior.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers();
            return;
        } else if (navItemIndex != 0) {
            navItemIndex = 0;
            CURRENT_TAG = TAG_LEVELLING;
            loadHomeFragment();
            return;
        }

        super.onBackPressed();
    }

    /**
     * Only the device manager has toolbar actions; loadHomeFragment calls invalidateOptionsMenu,
     * so this runs again after each switch.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "HPC              onCreateOptionsMenu() SlideMenu ");
        // Inflate the menu; this adds items to the action bar if it is present.
        if (navItemIndex == 2) {
            getMenuInflater().inflate(R.menu.devicemanager, menu);
        }
        return true;
    }

    /**
     * Takes the UartService from its local binder; if initialize fails, the failure is only logged
     * and mService stays set.
     */
    public ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((UartService.LocalBinder) rawBinder).getService();

            Log.d(TAG, "onServiceConnected mService= " + mService);
            if (!mService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            Log.d(TAG, "onServiceDisconnected" + mService);
            mService = null;
        }
    };

    /**
     * Receives UartService broadcasts through LocalBroadcastManager; each action is tested by its
     * own if rather than else-if, in the order written.
     */
    public final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            // Connection made: the pending address and name become the connected ones, and the
            // pending pair is emptied.
            if (action.equals(UartService.ACTION_GATT_CONNECTED)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "ACTION_GATT_CONNECTED");
                        ConnectedDeviceAddress = TryToConnectDeviceAddress;
                        ConnectedDeviceName = TryToConnectDeviceName;

                        TryToConnectDeviceAddress = "";
                        TryToConnectDeviceName = "";

                        // Find the position in the list of the current connected device
                        for (int i = 0; i < receivers.getReceiverCount(); i++) {
                            if (receivers.getReceiver(i).getDeviceAddress().equals(ConnectedDeviceAddress)) {
                                ConnectedDevicePosition = i;
                                Log.d(TAG, "ConnectedDevicePosition: " + ConnectedDevicePosition);
                                Log.d(TAG, "ConnectedDeviceAddress: " + ConnectedDeviceAddress);
                                Log.d(TAG, "ConnectedDeviceName: " + ConnectedDeviceName);
                            }
                        }
                    }
                });
            }

            // handleDisconnect runs on the UI thread because it may build a dialog and change menu
            // items.
            if (action.equals(UartService.ACTION_GATT_DISCONNECTED)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        intent.getIntExtra("bluetooth_status", 0);
                        handleDisconnect();
                    }
                });
            }

            // The link only counts as usable after service discovery, so the flag is set here
            // rather than on connect, and the levelling and options items appear.
            if (action.equals(UartService.ACTION_GATT_SERVICES_DISCOVERED)) {
                DeviceConnected_flg = true;
                Log.d(TAG, "DeviceConnected_flg: " + DeviceConnected_flg);
                disableMenuItems();
            }

            // Frame layout used below: byte 0 is the module address, bytes 1 to 17 the payload,
            // bytes 18 and 19 the checksum, 20 bytes in all. A missing extra is ignored.
            if (action.equals(UartService.ACTION_DATA_AVAILABLE)) {
                final byte[] rxFrame = intent.getByteArrayExtra(UartService.EXTRA_DATA);
                if (rxFrame != null) {
                    try {
                        // Builds a log line: the module name when byte 0 matches an address, then
                        // every byte as two hex digits. %02X prints a negative byte unsigned, e.g.
                        // (byte) 0xA5 as A5.
                        Module[] modules = Module.values();
                        StringBuilder sb = new StringBuilder();
                        if (rxFrame[1] >= 0x21 || rxFrame[1] <= 0x7F) {
                            for (Module module : modules) {
                                // The byte widens to int with its sign, which still matches
                                // because every address lies between 0x21 and 0x7F.
                                if (module.address == rxFrame[0]) {
                                    sb.append(module.name()).append("  ");
                                    break;
                                }
                            }
                        }
                        for (int n = 0; n < rxFrame.length; n++) {
                            sb.append(String.format("%02X", rxFrame[n])).append(" | ");
                        }

                        Log.d(TAG, "Bluetooth received data: " + sb);

                        // Frames of any other length are rejected before decoding.
                        if (rxFrame.length == 20) {
                            // The checksum computed with arguments 0 and 18 must equal the value
                            // built from bytes 18 and 19; on a mismatch no stored value or flag
                            // from the payload changes.
                            short CRC8_Calc = Functions.CRC8_Calculation(rxFrame, 0, 18);
                            short CRC8_val = Functions.ConvertToHexShort(rxFrame[18], rxFrame[19]);

                            if (CRC8_Calc == CRC8_val) {
                                RxStillComing_tmr = 0;

                                // moduleIndex maps 0x21..0x2B to 0..10, e.g. address 0x23 gives 2;
                                // only SystemStatus_1 and SystemStatus_2 frames update the package
                                // counter from byte 1.
                                byte ReceiveAddress = rxFrame[0];
                                int moduleIndex = ReceiveAddress - Module.ConnectData.getValue();
                                // Package counter of the status messages
                                if (moduleIndex >= 0 && moduleIndex < ConfigSize && (ReceiveAddress == Module.SystemStatus_1.getValue() || ReceiveAddress == Module.SystemStatus_2.getValue())) {
                                    Receive_Package_cnt = rxFrame[1];
                                }

                                // rxFrame[0] is a signed byte, but every case value lies between 0x21
                                // and 0x2B, so they match directly. Any other address, 0x7F
                                // included, falls into default and still clears waitForResponse
                                // below.
                                switch (rxFrame[0]) {
                                    // ICP is stored as received, without the minus 0x20 that other
                                    // modules apply to single bytes.
                                    case 0x21: {
                                        // ConnectData
                                        bluetoothdata.get_module(Module.ConnectData.getValue()).get_variable(ConnectData.ICP.getValue()).byteValue = rxFrame[1];

                                        // The value read by ArrayToInteger from offset 4 with
                                        // length 2 is stored, then turned back into bytes and each
                                        // byte logged as a character.
                                        int connectCode = Functions.ArrayToInteger(rxFrame, 4, 2);
                                        bluetoothdata.get_module(Module.ConnectData.getValue()).get_variable(ConnectData.Connectcode.getValue()).intValue = connectCode;

                                        byte[] endianConnectCode = Functions.IntegerToByteArray(connectCode);

                                        StringBuilder connectCodeText = new StringBuilder();
                                        for (byte b : endianConnectCode) {
                                            connectCodeText.append((char) b);
                                        }
                                        Log.i(TAG, "connectionCode: " + connectCodeText);
                                        break;
                                    }
                                    // Single-byte fields are stored as the received byte minus
                                    // 0x20, e.g. 0x23 in byte 2 stores 3; byte 1 already went to
                                    // Receive_Package_cnt above.
                                    case 0x22: {
                                        // SystemStatus_1
                                        bluetoothdata.get_module(Module.SystemStatus_1.getValue()).get_variable(SystemStatus_1.Cylinder_LeftFront.getValue()).byteValue = (byte) (rxFrame[2] - 0x20);
                                        bluetoothdata.get_module(Module.SystemStatus_1.getValue()).get_variable(SystemStatus_1.Cylinder_RightFront.getValue()).byteValue = (byte) (rxFrame[3] - 0x20);
                                        bluetoothdata.get_module(Module.SystemStatus_1.getValue()).get_variable(SystemStatus_1.Cylinder_LeftBack.getValue()).byteValue = (byte) (rxFrame[4] - 0x20);
                                        bluetoothdata.get_module(Module.SystemStatus_1.getValue()).get_variable(SystemStatus_1.Cylinder_RightBack.getValue()).byteValue = (byte) (rxFrame[5] - 0x20);

                                        bluetoothdata.get_module(Module.SystemStatus_1.getValue()).get_variable(SystemStatus_1.Option_1.getValue()).byteValue = (byte) (rxFrame[6] - 0x20);
                                        bluetoothdata.get_module(Module.SystemStatus_1.getValue()).get_variable(SystemStatus_1.Option_2.getValue()).byteValue = (byte) (rxFrame[7] - 0x20);
                                        bluetoothdata.get_module(Module.SystemStatus_1.getValue()).get_variable(SystemStatus_1.Option_3.getValue()).byteValue = (byte) (rxFrame[8] - 0x20);
                                        bluetoothdata.get_module(Module.SystemStatus_1.getValue()).get_variable(SystemStatus_1.Option_4.getValue()).byteValue = (byte) (rxFrame[9] - 0x20);
                                        bluetoothdata.get_module(Module.SystemStatus_1.getValue()).get_variable(SystemStatus_1.AirsealStatus_flgs.getValue()).byteValue = (byte) (rxFrame[10] - 0x20);

                                        // Only the first 3 bits of the auto status are used
                                        short autoStatus = Functions.ConvertToHexShort(rxFrame[11], rxFrame[12]);
                                        // Masking with 7 keeps bits 0 to 2, e.g. a value of 0x000D
                                        // is stored as 5.
                                        bluetoothdata.get_module(Module.SystemStatus_1.getValue()).get_variable(SystemStatus_1.AutoStatus_flgs.getValue()).shortValue = (short) (autoStatus & 7);

                                        bluetoothdata.get_module(Module.SystemStatus_1.getValue()).get_variable(SystemStatus_1.Stut_Active_Status.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[13], rxFrame[14]);
                                        // IO_Module_Status_flgs must be stored before
                                        // HandBrake_flg is read back from it at position 2, so
                                        // this order has to stay.
                                        bluetoothdata.get_module(Module.SystemStatus_1.getValue()).get_variable(SystemStatus_1.IO_Module_Status_flgs.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[15], rxFrame[16]);
                                        bluetoothdata.get_module(Module.SystemStatus_1.getValue()).get_variable(SystemStatus_1.IO_Module_Status_flgs2.getValue()).byteValue = (byte) (rxFrame[17] - 0x20);

                                        // Hand brake state
                                        HandBrake_flg = Functions.checkBitPos(bluetoothdata.get_module(Module.SystemStatus_1.getValue()).get_variable(SystemStatus_1.IO_Module_Status_flgs.getValue()).shortValue, 2);
                                        break;
                                    }
                                    // Ints starting at 2, 6 and 10, then byte 14 stored minus
                                    // 0x20, a short from bytes 15 and 16, and byte 17 minus 0x20.
                                    case 0x23:
                                        // SystemStatus_2
                                        bluetoothdata.get_module(Module.SystemStatus_2.getValue()).get_variable(SystemStatus_2.LeftRightAxis.getValue()).intValue = Functions.ConvertToHexInt(rxFrame, 2);
                                        bluetoothdata.get_module(Module.SystemStatus_2.getValue()).get_variable(SystemStatus_2.FrontBackAxis.getValue()).intValue = Functions.ConvertToHexInt(rxFrame, 6);
                                        bluetoothdata.get_module(Module.SystemStatus_2.getValue()).get_variable(SystemStatus_2.A_IN_V_IN_Filter.getValue()).intValue = Functions.ConvertToHexInt(rxFrame, 10);
                                        bluetoothdata.get_module(Module.SystemStatus_2.getValue()).get_variable(SystemStatus_2.Status_Bits.getValue()).byteValue = (byte) (rxFrame[14] - 0x20);
                                        bluetoothdata.get_module(Module.SystemStatus_2.getValue()).get_variable(SystemStatus_2.IO_Module_ErrorStatus_Display_flgs.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[15], rxFrame[16]);
                                        bluetoothdata.get_module(Module.SystemStatus_2.getValue()).get_variable(SystemStatus_2.VB_AIR_Status_flgs.getValue()).byteValue = (byte) (rxFrame[17] - 0x20);

                                        // The flags are read from raw byte 14, yet bits 0 to 4
                                        // match the stored value, because subtracting 0x20 never
                                        // changes bits below 5; e.g. 0x35 and 0x15 share the low
                                        // bits 10101.
                                        RxErrorStatus1_Active = Functions.checkBitPos(rxFrame[14], 0);
                                        // True when bit 1 is clear.
                                        RxAccuspanningOK_bool = !Functions.checkBitPos(rxFrame[14], 1);
                                        BluetoothControlActief_flg = Functions.checkBitPos(rxFrame[14], 2);
                                        TrailerType_Selected = Functions.checkBitPos(rxFrame[14], 3);
                                        SingleStutMode = Functions.checkBitPos(rxFrame[14], 4);
                                        break;

                                    // The alarm is byte 1 minus 0x20; its number is an int read
                                    // from offset 2.
                                    case 0x24:
                                        // ErrorStatus
                                        bluetoothdata.get_module(Module.ErrorStatus.getValue()).get_variable(ErrorStatus.Alarm.getValue()).byteValue = (byte) (rxFrame[1] - 0x20);
                                        bluetoothdata.get_module(Module.ErrorStatus.getValue()).get_variable(ErrorStatus.AlarmNumber.getValue()).intValue = Functions.ConvertToHexInt(rxFrame, 2);
                                        break;

                                    // Bytes 1 to 8 and 9 to 16 go into preallocated arrays; an
                                    // array shorter than 8 throws into the catch below, which also
                                    // skips the waitForResponse update.
                                    case 0x25:
                                        // SoftwareEmbedded
                                        for (int i = 0; i < 8; i++) {
                                            bluetoothdata.get_module(Module.SoftwareEmbedded.getValue()).get_variable(SoftwareEmbedded.SW_Embedded_app.getValue()).byteArrayValue[i] = rxFrame[i + 1];
                                        }
                                        for (int i = 0; i < 8; i++) {
                                            bluetoothdata.get_module(Module.SoftwareEmbedded.getValue()).get_variable(SoftwareEmbedded.SW_bootloader.getValue()).byteArrayValue[i] = rxFrame[i + 9];
                                        }
                                        break;

                                    // The display number takes bytes 1 to 8; the second field
                                    // copies only bytes 9 to 12.
                                    case 0x26:
                                        // SoftwareDisplay
                                        for (int i = 0; i < 8; i++) {
                                            bluetoothdata.get_module(Module.SoftwareDisplay.getValue()).get_variable(SoftwareDisplay.Display_software_number.getValue()).byteArrayValue[i] = rxFrame[i + 1];
                                        }
                                        for (int i = 0; i < 4; i++) {
                                            bluetoothdata.get_module(Module.SoftwareDisplay.getValue()).get_variable(SoftwareDisplay.Melody_firmware_versie.getValue()).byteArrayValue[i] = rxFrame[i + 9];
                                        }
                                        break;

                                    case 0x27:
                                        // SystemConfig_1
                                        bluetoothdata.get_module(Module.SystemConfig_1.getValue()).get_variable(SystemConfig_1.EEPROM_Auto_Level_FB_Axis.getValue()).intValue = Functions.ConvertToHexInt(rxFrame, 1);
                                        bluetoothdata.get_module(Module.SystemConfig_1.getValue()).get_variable(SystemConfig_1.EEPROM_Auto_Level_LR_Axis.getValue()).intValue = Functions.ConvertToHexInt(rxFrame, 5);
                                        // Slides_Only follows this short: zero sets it true, any
                                        // other value false, which changes what index 0 shows and
                                        // whether the levelling item is visible.
                                        bluetoothdata.get_module(Module.SystemConfig_1.getValue()).get_variable(SystemConfig_1.EEPROM_Stuts_Activated.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[9], rxFrame[10]);
                                        // No stuts activated: only the slides are available
                                        if (bluetoothdata.get_module(Module.SystemConfig_1.getValue()).get_variable(SystemConfig_1.EEPROM_Stuts_Activated.getValue()).shortValue == 0) {
                                            Slides_Only = true;
                                        } else {
                                            Slides_Only = false;
                                        }
                                        break;

                                    // Eight shorts from the byte pairs 1-2 through 15-16.
                                    case 0x28:
                                        // SystemConfig_2
                                        bluetoothdata.get_module(Module.SystemConfig_2.getValue()).get_variable(SystemConfig_2.EEPROM_StabDrukLinks_Set.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[1], rxFrame[2]);
                                        bluetoothdata.get_module(Module.SystemConfig_2.getValue()).get_variable(SystemConfig_2.EEPROM_StabDrukRechts_Set.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[3], rxFrame[4]);
                                        bluetoothdata.get_module(Module.SystemConfig_2.getValue()).get_variable(SystemConfig_2.EEPROM_StabDrukVoor_Set.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[5], rxFrame[6]);
                                        bluetoothdata.get_module(Module.SystemConfig_2.getValue()).get_variable(SystemConfig_2.EEPROM_StabDrukAchter_Set.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[7], rxFrame[8]);
                                        bluetoothdata.get_module(Module.SystemConfig_2.getValue()).get_variable(SystemConfig_2.EEPROM_VoorDruk_Set.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[9], rxFrame[10]);
                                        bluetoothdata.get_module(Module.SystemConfig_2.getValue()).get_variable(SystemConfig_2.EEPROM_RetourDruk_Set.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[11], rxFrame[12]);
                                        bluetoothdata.get_module(Module.SystemConfig_2.getValue()).get_variable(SystemConfig_2.EEPROM_NatrekDruk_Set.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[13], rxFrame[14]);
                                        bluetoothdata.get_module(Module.SystemConfig_2.getValue()).get_variable(SystemConfig_2.EEPROM_Abs_Max_Druk_Set.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[15], rxFrame[16]);
                                        break;

                                    // Three ints starting at offsets 1, 5 and 9.
                                    case 0x29:
                                        // SystemConfig_3
                                        bluetoothdata.get_module(Module.SystemConfig_3.getValue()).get_variable(SystemConfig_3.EEPROM_MaxPressureTimeout_Set.getValue()).intValue = Functions.ConvertToHexInt(rxFrame, 1);
                                        bluetoothdata.get_module(Module.SystemConfig_3.getValue()).get_variable(SystemConfig_3.EEPROM_MaxAutoLevelTimeout_Set.getValue()).intValue = Functions.ConvertToHexInt(rxFrame, 5);
                                        bluetoothdata.get_module(Module.SystemConfig_3.getValue()).get_variable(SystemConfig_3.EEPROM_ReStabilizeAfterLevelingTime_Set.getValue()).intValue = Functions.ConvertToHexInt(rxFrame, 9);
                                        break;

                                    // Byte 13 is a single byte stored minus 0x20, so the last
                                    // short is taken from bytes 14 and 15.
                                    case 0x2A:
                                        // SystemConfig_4
                                        bluetoothdata.get_module(Module.SystemConfig_4.getValue()).get_variable(SystemConfig_4.EEPROM_ElectSettings.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[1], rxFrame[2]);
                                        bluetoothdata.get_module(Module.SystemConfig_4.getValue()).get_variable(SystemConfig_4.EEPROM_SensorOffset_FB_Set.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[3], rxFrame[4]);
                                        bluetoothdata.get_module(Module.SystemConfig_4.getValue()).get_variable(SystemConfig_4.EEPROM_SensorOffset_LR_Set.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[5], rxFrame[6]);
                                        bluetoothdata.get_module(Module.SystemConfig_4.getValue()).get_variable(SystemConfig_4.EEPROM_UserFunctions_Set.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[7], rxFrame[8]);
                                        bluetoothdata.get_module(Module.SystemConfig_4.getValue()).get_variable(SystemConfig_4.EEPROM_SelectWirelessControl.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[9], rxFrame[10]);
                                        bluetoothdata.get_module(Module.SystemConfig_4.getValue()).get_variable(SystemConfig_4.EEPROM_ElectSettings2.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[11], rxFrame[12]);
                                        bluetoothdata.get_module(Module.SystemConfig_4.getValue()).get_variable(SystemConfig_4.EEPROM_Global_Status_flags.getValue()).byteValue = (byte) (rxFrame[13] - 0x20);
                                        bluetoothdata.get_module(Module.SystemConfig_4.getValue()).get_variable(SystemConfig_4.EEPROM_UseSlideWithoutxxx_Set.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[14], rxFrame[15]);
                                        break;

                                    // Eight shorts from pairs 1-2 through 15-16; the slide setting
                                    // then decides the landing page.
                                    case 0x2B:
                                        // SystemConfig_5
                                        bluetoothdata.get_module(Module.SystemConfig_5.getValue()).get_variable(SystemConfig_5.EEPROM_SlideExtendDruk_set.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[1], rxFrame[2]);
                                        bluetoothdata.get_module(Module.SystemConfig_5.getValue()).get_variable(SystemConfig_5.EEPROM_SlideRetractDruk_Set.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[3], rxFrame[4]);
                                        bluetoothdata.get_module(Module.SystemConfig_5.getValue()).get_variable(SystemConfig_5.EEPROM_Slide1ToScreenPosition.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[5], rxFrame[6]);
                                        bluetoothdata.get_module(Module.SystemConfig_5.getValue()).get_variable(SystemConfig_5.EEPROM_Slide2ToScreenPosition.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[7], rxFrame[8]);
                                        bluetoothdata.get_module(Module.SystemConfig_5.getValue()).get_variable(SystemConfig_5.EEPROM_Slide3ToScreenPosition.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[9], rxFrame[10]);
                                        bluetoothdata.get_module(Module.SystemConfig_5.getValue()).get_variable(SystemConfig_5.EEPROM_Slide4ToScreenPosition.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[11], rxFrame[12]);
                                        bluetoothdata.get_module(Module.SystemConfig_5.getValue()).get_variable(SystemConfig_5.EEPROM_Slides_Activated.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[13], rxFrame[14]);
                                        bluetoothdata.get_module(Module.SystemConfig_5.getValue()).get_variable(SystemConfig_5.EEPROM_Slide_UnlockInputAirSeal_Active.getValue()).shortValue = Functions.ConvertToHexShort(rxFrame[15], rxFrame[16]);

                                        // Decide if the landingpage must be shown
                                        if (bluetoothdata.get_module(Module.SystemConfig_5.getValue()).get_variable(SystemConfig_5.EEPROM_Slides_Activated.getValue()).shortValue > 0) {
                                            // The test is on a signed short: a value with the top
                                            // bit set, e.g. 0x8001, is negative and leaves the
                                            // landing page off. loadHomeFragment uses the flag
                                            // once and clears it.
                                            ShowLandingPage = true;
                                        } else {
                                            ShowLandingPage = false;
                                        }
                                        // Menu visibility is refreshed after the last config
                                        // module, which also applies Slides_Only from an earlier
                                        // 0x27 frame.
                                        disableMenuItems();
                                        break;

                                    default:
                                        break;
                                }
                                // Cleared for each frame with a valid checksum whatever its
                                // address, unless decoding threw first.
                                waitForResponse = false;
                            } else {
                                // A bad checksum sets the flag and leaves RxStillComing_tmr and
                                // waitForResponse as they were.
                                False_CRC_flg = true;
                                Log.e(TAG, " onReceived  FALSE CRC  CRC8_Calc = " + CRC8_Calc + "   CRC8_Val = " + CRC8_val);
                            }
                        } else {
                            // A wrong length sets its own flag and, like a bad checksum, leaves
                            // every decoded value unchanged.
                            False_RxLength_flg = true;
                            Log.e(TAG, "onReceived  FALSE Lenght = " + rxFrame.length);
                        }
                    } catch (Exception e) {
                        // Any exception while decoding ends handling of this frame; fields written
                        // before it keep their new values.
                        Log.e(TAG, "onReceive error:  " + e.toString());
                    }
                }
            }
            // The connected device lacks the expected UART service, so the link is dropped.
            if (action.equals(UartService.DEVICE_DOES_NOT_SUPPORT_UART)) {
                mService.disconnect();
            }
        }
    };

    // Follows the on/off state of the bluetooth adapter
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // STATE_OFF runs the same handleDisconnect as a GATT disconnect; if both arrive, the
            // second call finds DeviceConnected_flg false and shows no dialog.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Integer.MIN_VALUE matches no state, so a missing extra falls into default.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                Log.d(TAG, "BluetoothAdapter.Action_state_changed");
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "Bluetooth off");
                        handleDisconnect();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "Turning Bluetooth on...");
                        Enableling_Bluetooth = true;
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "Bluetooth on");
                        Enableling_Bluetooth = false;
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "Turning Bluetooth off...");
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Pairs with onDestroy: unbindService undoes this bind and the unregister calls undo both
     * registrations. BIND_AUTO_CREATE starts the service if needed; mService arrives later through
     * mServiceConnection.
     */
    public void service_init() {
        Intent bindIntent = new Intent(this, UartService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
    }

    /**
     * Lists exactly the actions UARTStatusChangeReceiver tests for; a newly handled action needs
     * an entry here too, or it is never delivered.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UartService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(UartService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(UartService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(UartService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(UartService.DEVICE_DOES_NOT_SUPPORT_UART);
        return intentFilter;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Receive_Package_cnt takes byte 1 of each valid SystemStatus_1 or SystemStatus_2 frame; both
     * counters start at 32.
     */
    public static volatile int Receive_Package_cnt = 32;
    public static volatile int Send_Package_cnt = 32;

    public static ProgressDialog mProgress;
    public static BluetoothScanItemFound bluetoothScanItemFound;
    public static ScanningAdapter mScanningAdapter;
    public static List<ScanResult> bluetoothScanResultList;

    public static BluetoothGatt temp_bluetoothGatt;

    /**
     * -1 means no connected device was found in receivers; set on GATT connect and reset by
     * handleDisconnect.
     */
    public static int ConnectedDevicePosition = -1;

    /**
     * From the DeviceCounter extra, 0 when absent.
     */
    public static int StartupFoundDeviceCount = 0;

    private String MACaddressConnect = "";

    public static BluetoothDataObject onReceiveddatahandler = null;

    /**
     * Shows as well as hides: while connected, item 0 (levelling) is visible unless Slides_Only
     * and item 1 (options) is visible; while disconnected both are hidden. Items 2 and 3 are never
     * touched here, so the device manager and information stay reachable.
     */
    public void disableMenuItems() {
        Log.d(TAG, "disableMenuItems()      DeviceConnected_flg: " + DeviceConnected_flg);

        if (DeviceConnected_flg) {
            if (Slides_Only) {
                navigationView.getMenu().getItem(0).setVisible(false);
            } else {
                navigationView.getMenu().getItem(0).setVisible(true);
            }
            navigationView.getMenu().getItem(0).setVisible(!Slides_Only);
            navigationView.getMenu().getItem(1).setVisible(true);
            navigationView.getMenu().getItem(1).setVisible(true);
        } else {
            navigationView.getMenu().getItem(0).setVisible(false);
            navigationView.getMenu().getItem(0).setVisible(false);
            navigationView.getMenu().getItem(1).setVisible(false);
            navigationView.getMenu().getItem(1).setVisible(false);
        }
    }

    /**
     * Only the landing page result is handled; returning from it reloads the fragment, this time
     * with ShowLandingPage already false.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == LAUNCH_ACTIVITY_LANDING) {
            loadHomeFragment();
        }
    }

    /***
     * Loads the fragment selected in the navigation menu
     */
    public void loadHomeFragment() {
        // The landing page starts at most once per true ShowLandingPage, since the flag is cleared
        // right after; when it returns, onActivityResult calls back here.
        Log.d(TAG, "navItemIndex: " + navItemIndex + " CURRENT_TAG: " + CURRENT_TAG);

        // Starts the landing page activity of the slides
        if (MainActivity.ShowLandingPage) {
            Intent mainIntent = new Intent(MainActivity.this, LandingPageActivity.class);
            startActivityForResult(mainIntent, LAUNCH_ACTIVITY_LANDING);
            MainActivity.ShowLandingPage = false;
        }

        // Same levelling-item rule as disableMenuItems, applied only while connected.
        if (DeviceConnected_flg) {
            if (Slides_Only) {
                navigationView.getMenu().getItem(0).setVisible(false);
            } else {
                navigationView.getMenu().getItem(0).setVisible(true);
            }
        }

        //selecting appropriate nav menu item
        selectNavMenu();

        // set toolbar title
        setToolbarTitle();

        // if the primary navigation fragment has another tag, only close the navigation drawer
        if (getSupportFragmentManager().getPrimaryNavigationFragment() != null && !CURRENT_TAG.equals(getSupportFragmentManager().getPrimaryNavigationFragment().getTag())) {
            drawer.closeDrawers();
            return;
        }

        // The fragment is loaded with cross fade effect
        Runnable mPendingRunnable = new Runnable() {
            @Override
            public void run() {
                // update the main content by replacing fragments
                Fragment fragment = getHomeFragment();
                // Runs later on the main thread; currentFragment changes together with the commit
                // so focus forwarding reaches the new fragment. commitAllowingStateLoss does not
                // throw after state has been saved, but the change may then be lost on restore.
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                currentFragment = fragment;
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                fragmentTransaction.replace(R.id.frame, fragment, CURRENT_TAG);
                fragmentTransaction.commitAllowingStateLoss();
            }
        };

        // add to the message queue
        mFragmentHandler.post(mPendingRunnable);
        //Closing drawer on item click
        drawer.closeDrawers();
        // refresh toolbar menu
        invalidateOptionsMenu();
    }


    /**
     * navItemIndex must be a valid menu position, 0 to 3 as set in this class; any index outside
     * the menu makes getItem throw.
     */
    public void selectNavMenu() {
        navigationView.getMenu().getItem(navItemIndex).setChecked(true);
    }


    /***
     * Returns the fragment which is selected
     */
    public Fragment getHomeFragment() {
        // Returns a new instance on each call; index 0 and any unknown index give the options
        // fragment when Slides_Only is set, otherwise levelling.
        switch (navItemIndex) {
            case 0:
                if (Slides_Only) {
                    // Show screen slides
                    return new OptionButtonFragment();
                }

                // home
                return new LevelingFragment();
            case 1:
                // options
                return new OptionButtonFragment();
            case 2:
                // devicemanager
                return new DeviceManagerFragment();
            case 3:
                // information
                return new InfoFragment();
            default:
                if (Slides_Only) {
                    // Show screen slides
                    return new OptionButtonFragment();
                }
                return new LevelingFragment();
        }
    }

    /**
     * Levelling shows the connected device's name, or the no-connection text when nothing is
     * connected; unknown indexes leave the title as it was.
     */
    public void setToolbarTitle() {
        switch (navItemIndex) {
            case 0:
                if (DeviceConnected_flg) {
                    getSupportActionBar().setTitle(ConnectedDeviceName);
                } else {
                    getSupportActionBar().setTitle(R.string.NoActiveConnection);
                }
                break;
            case 1:
                getSupportActionBar().setTitle(R.string.Options_Title);
                break;
            case 2:
                getSupportActionBar().setTitle(R.string.Fragment_DeviceManager);
                break;
            case 3:
                getSupportActionBar().setTitle(R.string.infoscreen_title);
                break;
            default:

        }
    }

    /**
     * Reached from a GATT disconnect and from Bluetooth turning off. The dialog check reads
     * DeviceConnected_flg before the cleanup at the end clears it; moving that cleanup up would
     * suppress every dialog.
     */
    public void handleDisconnect() {
        Log.d(TAG, "UART_DISCONNECT_MSG");

        // Distinguish between disconnecting by the user and otherwise
        Log.d(TAG, "wantedDisconnect: " + wantedDisconnect + " appInForeGround: " + appInForeGround);

        if (!wantedDisconnect && DeviceConnected_flg && appInForeGround) {
            StringBuilder sb = new StringBuilder();
            sb.append(getResources().getString(R.string.main_activity_disconnect_alertdialog_message));

            // At most one dialog: while alertDialog is set, further calls skip straight to
            // cleanup. It is built on whichever activity is current, so it appears above other
            // screens.
            if (alertDialog == null) {
                if (Functions.getCurrentActivity().equals(this)) {
                    alertDialog = new AlertDialog.Builder(this).create();
                } else {
                    alertDialog = new AlertDialog.Builder(Functions.getCurrentActivity()).create();
                }
                alertDialog.setTitle(R.string.main_activity_disconnect_alertdialog_title);
                alertDialog.setMessage(sb.toString());
                alertDialog.setCanceledOnTouchOutside(false);
                // Closed with the back key, the next lost link shows a new one.
                alertDialog.setOnCancelListener(dialog -> alertDialog = null);

                // Neutral button: from another screen it finishes any foreign top activity and
                // opens the device manager; on the device manager it closes the dialog and
                // refreshes its list. Both paths reset alertDialog so the next lost link can show
                // a new one.
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                        getResources().getString(R.string.MainActivity_Disconnect_Negbtn),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!CURRENT_TAG.equals(MainActivity.TAG_DEVICEMANAGER)) {
                                    if (!Functions.getCurrentActivity().equals(MainActivity.this)) {
                                        Functions.getCurrentActivity().finish();
                                    }
                                    navItemIndex = 2;
                                    CURRENT_TAG = MainActivity.TAG_DEVICEMANAGER;
                                    loadHomeFragment();
                                    alertDialog.dismiss();
                                    alertDialog = null;
                                } else {
                                    dialog.dismiss();
                                    alertDialog.dismiss();
                                    alertDialog = null;
                                    DeviceManagerFragment.mAdapter.notifyDataSetChanged();
                                    if (!Functions.getCurrentActivity().equals(MainActivity.this)) {
                                        Functions.getCurrentActivity().finish();
                                    }
                                }
                            }
                        });

                // Negative button ends the current activity if it is a different one, then ends
                // this one.
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getResources().getString(R.string.MainActivity_Disconnect_Posbtn),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!Functions.getCurrentActivity().equals(MainActivity.this)) {
                                    Functions.getCurrentActivity().finish();
                                }
                                finish();
                            }
                        });

                alertDialog.show();
            }
        } else {
            // A wanted disconnect, or one arriving while disconnected or in the background, lands
            // here and uses up the wantedDisconnect flag.
            wantedDisconnect = false;
            Log.d(TAG, "MainActivity.WantedDisconnect = false");
        }
        if (!appInForeGround) {
            // In the background the activity ends regardless of the dialog decision above; the
            // cleanup below still runs.
            finish();
        }

        DeviceConnected_flg = false;
        // Closes the service's link, then clears every connection field and hides levelling and
        // options again.
        mService.close();

        ConnectedDeviceAddress = "";
        ConnectedDeviceName = "";
        TryToConnectDeviceAddress = "";
        TryToConnectDeviceName = "";
        ConnectedDevicePosition = -1;
        disableMenuItems();
    }


    /**
     * Both buttons finish the activity; the negative one first opens this app's system settings
     * page in a new task so the permission can be granted there. Only outside touches are blocked,
     * so the back key can still dismiss the dialog with neither action.
     */
    private void displayNeverAskAgainDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.permission_fine_location_title);
        alertDialog.setMessage("The app requires access permission to search for nearby devices. Without permission, the app cannot search for / connect to available ICARUS blue receivers.");
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.permission_fine_location_neg_btn), (dialog, which) -> {
            alertDialog.dismiss();

            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", MainActivity.this.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            finish();
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.permission_fine_location_pos_btn), (dialog, which) -> {
            finish();
        });

        alertDialog.show();
    }

}
