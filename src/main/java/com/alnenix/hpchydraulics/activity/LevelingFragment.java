/*
 * Shows the leveling screen: six function buttons, an error line and a battery-voltage menu entry,
 * all driven by values held in MainActivity.bluetoothdata. onCreateView binds the views and touch
 * listeners, and onResume hides buttons whose function bit is off and, when a device is connected,
 * starts a 50 ms timer. Each tick updates the voltage, the error label and button enabling on the
 * UI thread. On the timer thread it rebuilds and sends an off command in SendArray whenever no
 * response is awaited. A released button runs StartBusy_fragment or the manual handler, which
 * check four Option status bytes before opening AutoLevelActivity or ManualActivity. onPause stops
 * the timer and sends the off command once.
 */
package com.alnenix.hpchydraulics.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnenix.hpchydraulics.R;
import com.alnenix.hpchydraulics.functions.Functions;

import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LevelingFragment extends Fragment {

    private final String TAG = "LevelingFragment";

    private Button Autolevel1_btn, Autolevel2_btn, AutolevelTank_btn, Stabilize_btn, Manual_btn, Store_btn;
    private View Autolevel1_view, Autolevel2_view, AutolevelTank_view, Stabilize_view, Manual_view, Store_view;
    private TextView ErrorText, DebugtextView;
    private MenuItem VoltageMenuItem;

    /**
     * Created on demand by startCheckConnectionTimer and set back to null by
     * stopCheckConnectionTimer, because a cancelled Timer cannot accept new tasks.
     */
    private Timer Mytimer;
    private final int TimerDelay = 50;
    private final int TimerValue = 50; // 20x per seconde.
    /**
     * Counts ticks while connected; it is reset to 0 each time a new frame is built and capped
     * below 9999999.
     */
    private int Timer_value = 0;

    /**
     * Last raw voltage written to the menu; starting at 0 means a first raw reading of 0 is not
     * written until the value changes.
     */
    private int OldVoltage = 0;
    /**
     * Outgoing 20-byte frame shared by onPause, the timer-thread send and the UI-thread resend,
     * which repeats whatever was last built here.
     */
    private byte[] SendArray = new byte[20];

    /**
     * Last error code passed to HandleErrorLabel, compared there so the label text is rewritten
     * only on change.
     */
    private byte OldErrorStatusLabel_sts_ErrorAct = 0;
    /**
     * Codes passed to HandleErrorLabel to pick the label text; None is used together with hiding
     * the label.
     */
    final static byte ErrorStatusActive_None = 0;
    final static byte ErrorStatusActive_Error = 1;
    final static byte ErrorStatusActive_NotConnected = 2;    // type Byte = 2
    final static byte ErrorStatusActive_FirstControl = 3;
    /**
     * Stops a second task from being scheduled, and makes a tick that fires after
     * stopCheckConnectionTimer do nothing.
     */
    private boolean TimerRunning_flg = false;
    /**
     * Both start true, so a first Handle_Buttons_enable(true, true) changes nothing and leaves the
     * buttons as the layout created them.
     */
    private boolean OldButtonsEnabled = true;
    private boolean OldHandBrake = true;
    private boolean showLanding = true;
    /**
     * Starts false to match the label being set to GONE in onCreateView.
     */
    private boolean OldErrorLabel_sts_Show = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_leveling, container, false);
        Autolevel1_btn = view.findViewById(R.id.Autolevel1_btn);
        Autolevel2_btn = view.findViewById(R.id.Autolevel2_btn);
        AutolevelTank_btn = view.findViewById(R.id.AutolevelTank_btn);
        Stabilize_btn = view.findViewById(R.id.Stabilize_btn);
        Store_btn = view.findViewById(R.id.Store_btn);
        Manual_btn = view.findViewById(R.id.Manual_btn);

        Autolevel1_view = view.findViewById(R.id.Autolevel1_view);
        Autolevel2_view = view.findViewById(R.id.Autolevel2_view);
        AutolevelTank_view = view.findViewById(R.id.AutolevelTank_view);
        Stabilize_view = view.findViewById(R.id.Stabilize_view);
        Store_view = view.findViewById(R.id.Store_view);
        Manual_view = view.findViewById(R.id.Manual_view);
        ErrorText = view.findViewById(R.id.Leveling_ErrorText);
        DebugtextView = view.findViewById(R.id.DebugtextView);                  // verwijderen.

        Autolevel1_btn.setOnTouchListener(Autolevel1_btn_btnListener);
        Autolevel2_btn.setOnTouchListener(Autolevel2_btn_btnListener);
        AutolevelTank_btn.setOnTouchListener(AutolevelTank_btn_btnListener);
        Stabilize_btn.setOnTouchListener(Stabilize_btn_btnListener);
        Store_btn.setOnTouchListener(Store_btn_btnListener);
        Manual_btn.setOnTouchListener(Manual_btn_btnListener);

        // Shows or hides all six buttons from the connection state at creation; onResume can hide
        // more of them but does not show any again.
        makeButtonsVisable(MainActivity.DeviceConnected_flg);

        ErrorText.setVisibility(View.GONE);
        DebugtextView.setVisibility(View.GONE);

        // to add option to oncreate options menu.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Keeps the voltage item so ticks can set its title; ticks that run before the menu exists
        // skip the update because the item is still null.
        inflater.inflate(R.menu.batteryvoltage, menu);
        VoltageMenuItem = menu.findItem(R.id.nav_batt_voltage);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        // Applies the last known connection and handbrake state at once, without waiting for the
        // first tick.
        Handle_Buttons_enable(MainActivity.DeviceConnected_flg, MainActivity.HandBrake_flg);

        // Bits 0 to 5 of this configured value stand for Autolevel 1, Autolevel 2, Autolevel tank,
        // Stabilize, Manual and Store, in that order. For example, with only bits 0 and 3 set,
        // just Autolevel 1 and Stabilize stay visible. Each cleared bit hides both the button and
        // its paired view.
        short ValueShort = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemConfig_4.getValue()).get_variable(MainActivity.SystemConfig_4.EEPROM_UserFunctions_Set.getValue()).shortValue;
        if (!Functions.checkBitPos(ValueShort, 0)) {
            Autolevel1_btn.setVisibility(View.GONE);
            Autolevel1_view.setVisibility(View.GONE);
        }
        if (!Functions.checkBitPos(ValueShort, 1)) {
            Autolevel2_btn.setVisibility(View.GONE);
            Autolevel2_view.setVisibility(View.GONE);
        }
        if (!Functions.checkBitPos(ValueShort, 2)) {
            AutolevelTank_btn.setVisibility(View.GONE);
            AutolevelTank_view.setVisibility(View.GONE);
        }
        if (!Functions.checkBitPos(ValueShort, 3)) {
            Stabilize_btn.setVisibility(View.GONE);
            Stabilize_view.setVisibility(View.GONE);
        }
        if (!Functions.checkBitPos(ValueShort, 4)) {
            Manual_btn.setVisibility(View.GONE);
            Manual_view.setVisibility(View.GONE);
        }
        if (!Functions.checkBitPos(ValueShort, 5)) {
            Store_btn.setVisibility(View.GONE);
            Store_view.setVisibility(View.GONE);
        }
        if (MainActivity.DeviceConnected_flg) {    // alleen als device connected is.
            // While disconnected no ticks run, so the error label and buttons stay as they are
            // until a later resume.
            startCheckConnectionTimer();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, " onPause()");
        // The timer is stopped first so no new tick rebuilds SendArray while the off frame is
        // being filled.
        stopCheckConnectionTimer();

        // send to module : Afsluiten

        Arrays.fill(SendArray, (byte) 0X30);
        // Reuses the current message number and acknowledge counter rather than advancing them as
        // the tick does; the other bytes stay ASCII '0' (0x30).
        SendArray[0] = MainActivity.Tx_COMMAND_MessageNR_toSend;        // MessageNR altijd correct toevoegen;
        SendArray[1] = MainActivity.Tx_COMMAND_ACK_Sendcounter;
        // CMD_Off is written as two ASCII characters, the MSB part first.
        SendArray[2] = Functions.ConvertToAscii(MainActivity.CMD_Off, Functions.MSB);
        SendArray[3] = Functions.ConvertToAscii(MainActivity.CMD_Off, Functions.LSB);

        Functions.SendToModuleArray(SendArray);
    }

    /**
     * Decides what a released leveling button leads to, checked in order. If
     * BluetoothControlActief_flg is set, only a notice is shown. If all four Option status bytes
     * equal 2, AutoLevelActivity starts with the type in levelingType. Otherwise an auto-level or
     * tank type gets a notice and nothing starts, and stabilize or store asks first and starts
     * only on the positive button.
     */
    void StartBusy_fragment(byte TypeLeveling) {
        HulpTypeLeveling = TypeLeveling;
        if (MainActivity.BluetoothControlActief_flg) {
            AlertDialog.Builder builder = new AlertBuilder(getActivity());
            builder.setMessage(getResources().getString(R.string.Leveling_DisplayControl_Message));
            builder.setTitle(getResources().getString(R.string.Leveling_DisplayControl_Title));
            builder.setCancelable(false);
            builder.setPositiveButton(
                    getResources().getString(R.string.Leveling_DisplayControl_PosBtn),
                    (dialog, id) -> {
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (((MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).get_variable(MainActivity.SystemStatus_1.Option_1.getValue()).byteValue == 2) &&
                (MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).get_variable(MainActivity.SystemStatus_1.Option_2.getValue()).byteValue == 2)
                && (MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).get_variable(MainActivity.SystemStatus_1.Option_3.getValue()).byteValue == 2)
                && (MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).get_variable(MainActivity.SystemStatus_1.Option_4.getValue()).byteValue == 2)))
        {
            Intent intent = new Intent(getActivity(), AutoLevelActivity.class);
            intent.putExtra("levelingType", TypeLeveling);
            startActivity(intent);
        } else if ((HulpTypeLeveling == MainActivity.CMD_auto_level_1) || (HulpTypeLeveling == MainActivity.CMD_auto_level_2) || (HulpTypeLeveling == MainActivity.CMD_auto_tank)) {
            AlertDialog.Builder builder = new AlertBuilder(getActivity());
            builder.setTitle(getResources().getString(R.string.Leveling_SlidesNotRetracted_AutoLevel_Title));
            builder.setMessage(getResources().getString(R.string.Leveling_SlidesNotRetracted_AutoLevel_Message));
            builder.setCancelable(false);
            builder.setPositiveButton(
                    getResources().getString(R.string.Leveling_SlidesNotRetracted_AutoLevel_PosBtn),
                    (dialog, id) -> {
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            AlertDialog.Builder builder = new AlertBuilder(getActivity());
            builder.setMessage(getResources().getString(R.string.Leveling_SlidesNotRetracted_Message));
            builder.setTitle(getResources().getString(R.string.Leveling_SlidesNotRetracted_Title));
            builder.setCancelable(false);
            builder.setPositiveButton(
                    getResources().getString(R.string.Leveling_SlidesNotRetracted_PosBtn),
                    (dialog, id) -> {
                        // Runs only when the user confirms, so stabilize or store can still start
                        // while the Options are not all 2.
                        Intent intent = new Intent(getActivity(), AutoLevelActivity.class);
                        intent.putExtra("levelingType", TypeLeveling);
                        startActivity(intent);
                    });
            builder.setNegativeButton(
                    getResources().getString(R.string.Leveling_SlidesNotRetracted_NegBtn),
                    (dialog, id) -> {
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Touches the view only when visibility or code differs from the previous call, but records
     * both every time. A Set of true with a code other than the three handled keeps the old text
     * and only makes the label visible.
     */
    void HandleErrorLabel(boolean Set, byte newErrorStatusLabel_sts_ErrorAct) {
        if ((OldErrorLabel_sts_Show != Set) || (OldErrorStatusLabel_sts_ErrorAct != newErrorStatusLabel_sts_ErrorAct)) {
            if (Set) {                                                          // alleen zetten bij veranderen
                if (newErrorStatusLabel_sts_ErrorAct ==ErrorStatusActive_Error) {
                    ErrorText.setText(R.string.Leveling_Error);
                } else if (newErrorStatusLabel_sts_ErrorAct ==ErrorStatusActive_NotConnected)  {
                    ErrorText.setText(R.string.NoActiveConnection);
                } else if (newErrorStatusLabel_sts_ErrorAct ==ErrorStatusActive_FirstControl)  {
                    ErrorText.setText(getResources().getString(R.string.ControlInUse));
                }
                ErrorText.setVisibility(View.VISIBLE);
            } else {
                ErrorText.setVisibility(View.GONE);
            }
        }
        OldErrorLabel_sts_Show = Set;
        OldErrorStatusLabel_sts_ErrorAct = newErrorStatusLabel_sts_ErrorAct;
    }
    /**
     * Acts only when either flag changed. Connected with handbrake true enables all six buttons,
     * connected without it leaves only Manual enabled, and disconnected disables all six. The Old
     * flags are updated before the try, so a call that throws is still recorded as applied.
     */
    void Handle_Buttons_enable(boolean set, boolean handbrake) {
        if ((OldButtonsEnabled != set) || (OldHandBrake != handbrake)) {
            OldButtonsEnabled = set;
            OldHandBrake = handbrake;
            try {
                if (set && handbrake) {
                    Autolevel1_btn.setEnabled(true);
                    Autolevel2_btn.setEnabled(true);
                    AutolevelTank_btn.setEnabled(true);
                    Stabilize_btn.setEnabled(true);
                    Store_btn.setEnabled(true);
                    Manual_btn.setEnabled(true);
                } else if (set){
                    Autolevel1_btn.setEnabled(false);
                    Autolevel2_btn.setEnabled(false);
                    AutolevelTank_btn.setEnabled(false);
                    Stabilize_btn.setEnabled(false);
                    Store_btn.setEnabled(false);
                    Manual_btn.setEnabled(true);
                } else {
                    Autolevel1_btn.setEnabled(false);
                    Autolevel2_btn.setEnabled(false);
                    AutolevelTank_btn.setEnabled(false);
                    Stabilize_btn.setEnabled(false);
                    Store_btn.setEnabled(false);
                    Manual_btn.setEnabled(false);
                }
            } catch (Exception e) {
                Log.e(TAG, "                           Handle_Buttons_enable exception: " + e.toString());
            }
        }
    }

    /**
     * Schedules HandleTimerTask after 50 ms and then every 50 ms on the Timer's own background
     * thread; the flag blocks a second schedule when onResume runs again while the timer is still
     * ticking.
     */
    private void startCheckConnectionTimer() {
        if (!TimerRunning_flg) {
            TimerRunning_flg = true;
            if (Mytimer  == null) {                       // als de timer leeg is omdat hij uitgeschakeld werd
                Mytimer = new Timer();
                Log.d(TAG, "startCheckConnectionTimer()");
            }
            Mytimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    HandleTimerTask();
                }

            }, TimerDelay, TimerValue);
        }
    }
    /**
     * cancel stops further ticks, purge drops the cancelled task, and setting null lets the next
     * start build a fresh Timer; a tick that begins after this returns at once because the flag is
     * false.
     */
    public void stopCheckConnectionTimer() {
        Log.d(TAG, "                 stoptimertask() ");
        TimerRunning_flg = false;
        if (Mytimer != null) {
            Mytimer.cancel();
            Mytimer.purge();
            Mytimer = null;
        }
    }

    /**
     * Runs on the Timer thread and does nothing until MainActivity.ConfigReceived_flg is set.
     * Status and screen work is posted to the UI thread, while the off-command frame is built and
     * sent directly on this thread.
     */
    public void HandleTimerTask() {
        if (TimerRunning_flg && MainActivity.ConfigReceived_flg) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    int ValueInt32 = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_2.getValue()).get_variable(MainActivity.SystemStatus_2.A_IN_V_IN_Filter.getValue()).intValue;
                    if (OldVoltage != ValueInt32) {                             // alleen als de spanning gewijzigd is, hoeft iets ingevuld te worden.
                        OldVoltage = ValueInt32;
                        // The raw reading is divided by 80 and 0.5 is added; for example, 1000
                        // gives 12.5 + 0.5 = 13.0, shown as "13.0 V" with a dot because of
                        // Locale.US.
                        double VoltageDbl = (OldVoltage/80.0) + 0.5;
                        if (VoltageMenuItem != null) {
                            VoltageMenuItem.setTitle(String.format(Locale.US, "%.1f V", VoltageDbl));
                        }
                    }
                    // periodiek het laatste bericht opnieuw sturen
                    if (MainActivity.RxStillComing_tmr < 40) {
                        // Counts ticks since the last resend. Starting from 0, the 41st tick
                        // resends SendArray and resets the count, which is about every 2 s at 50
                        // ms per tick if nothing else changes the counter.
                        MainActivity.RxStillComing_tmr++;
                    } else {
                        Log.d(TAG, "RxStillComing_tmr()");
                        // Sends the last frame the timer thread built, so this repeats the latest
                        // off command.
                        Functions.SendToModuleArray(SendArray);
                        final StringBuilder result = new StringBuilder();
                        for (byte b : SendArray) {
                            result.append((char) b);
                        }
                        Log.d(TAG, "SendToModuleArray   =" + result);
                        MainActivity.RxStillComing_tmr = 0;
                    }
                    // Error display flags; only bit 0x04 is tested below.
                    ValueInt32 = (MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_2.getValue()).get_variable(MainActivity.SystemStatus_2.IO_Module_ErrorStatus_Display_flgs.getValue()).shortValue);

                    // Checked in priority order, first match wins: not connected,
                    // BluetoothControlActief_flg, a system status 1 error, then flag bit 0x04.
                    // Only when none of these holds are the buttons enabled and the label hidden.
                    // For example, connected with no control flag, no status error and flags 0x04
                    // shows the Error text with the buttons disabled.
                    if (!MainActivity.DeviceConnected_flg) {
                        Handle_Buttons_enable(false, MainActivity.HandBrake_flg);
                        HandleErrorLabel(true, ErrorStatusActive_NotConnected);
                    } else if (MainActivity.BluetoothControlActief_flg) {
                        Handle_Buttons_enable(false, MainActivity.HandBrake_flg);
                        HandleErrorLabel(true,  ErrorStatusActive_FirstControl);
                    } else if (MainActivity.RxErrorStatus1_Active) {           // error in systeemstatus_1
                        Handle_Buttons_enable(false, MainActivity.HandBrake_flg);
                        HandleErrorLabel(true,  ErrorStatusActive_Error);
                    } else if ((ValueInt32 & 0x04) > 0) {                           // error in  Master Controller
                        Handle_Buttons_enable(false, MainActivity.HandBrake_flg);
                        HandleErrorLabel(true, ErrorStatusActive_Error);
                    } else {
                        Handle_Buttons_enable(true, MainActivity.HandBrake_flg);
                        HandleErrorLabel(false, ErrorStatusActive_None);
                    }
                }
            });
            // Runs on the Timer thread, and only while connected.
            if (MainActivity.DeviceConnected_flg) {
                // A new frame is built only while no response is awaited; otherwise SendArray
                // keeps the previous frame for the resend above.
                if (!MainActivity.waitForResponse) {
                    Timer_value =0;
                    // Keeps the acknowledge counter within 0x20..0x7F: 0x7E steps to 0x7F, and
                    // 0x7F or any value outside the range restarts at 0x20.
                    if ((MainActivity.Tx_COMMAND_ACK_Sendcounter < 0x7F) && (MainActivity.Tx_COMMAND_ACK_Sendcounter >= 0x20)) {
                        MainActivity.Tx_COMMAND_ACK_Sendcounter++;
                    } else {
                        MainActivity.Tx_COMMAND_ACK_Sendcounter = 0x20;
                    }
                    // Alternates 0x22, 0x23, 0x22 with each new frame; any other value restarts at
                    // 0x22.
                    if (MainActivity.Tx_COMMAND_MessageNR_toSend != 0x22) {
                        MainActivity.Tx_COMMAND_MessageNR_toSend = 0x22;
                    } else {
                        MainActivity.Tx_COMMAND_MessageNR_toSend = 0x23;
                    }
                    // Clears the whole frame to ASCII '0' before the header and command bytes are
                    // written.
                    for (int i = 0; i < SendArray.length; i++) {
                        SendArray[i] = 0X30;
                    }
                    SendArray[0] = MainActivity.Tx_COMMAND_MessageNR_toSend;        // MessageNR altijd correct toevoegen;
                    SendArray[1] = MainActivity.Tx_COMMAND_ACK_Sendcounter;
                    SendArray[2] = Functions.ConvertToAscii(MainActivity.CMD_Off, Functions.MSB);
                    SendArray[3] = Functions.ConvertToAscii(MainActivity.CMD_Off, Functions.LSB);

                    Functions.SendToModuleArray(SendArray);

                    final StringBuilder result = new StringBuilder();
                    for (byte b : SendArray) {
                        result.append((char) b);
                    }
                    Log.d(TAG, "SendToModuleArray   =" + result);
                }
                // The cap keeps the increment from overflowing an int on long connections.
                if (Timer_value < 9999999){
                    Timer_value++;
                }
            }
        }
    }

    /**
     * Sets all six buttons together; their paired views are not changed here.
     */
    private void makeButtonsVisable(boolean flag) {
        if (flag) {
            Autolevel1_btn.setVisibility(View.VISIBLE);
            Autolevel2_btn.setVisibility(View.VISIBLE);
            AutolevelTank_btn.setVisibility(View.VISIBLE);
            Stabilize_btn.setVisibility(View.VISIBLE);
            Store_btn.setVisibility(View.VISIBLE);
            Manual_btn.setVisibility(View.VISIBLE);
        } else {
            Autolevel1_btn.setVisibility(View.GONE);
            Autolevel2_btn.setVisibility(View.GONE);
            AutolevelTank_btn.setVisibility(View.GONE);
            Stabilize_btn.setVisibility(View.GONE);
            Store_btn.setVisibility(View.GONE);
            Manual_btn.setVisibility(View.GONE);
        }
    }
    /**
     * Acts only on finger release and returns true for every event, consuming the whole gesture.
     * Android calls a touch listener only while its view is enabled, so Handle_Buttons_enable
     * controls these buttons. performClick still reports a click, as Android expects from touch
     * listeners.
     */
    View.OnTouchListener Autolevel1_btn_btnListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                StartBusy_fragment(MainActivity.CMD_auto_level_1);
                v.performClick();

            }
            return true;
        }
    };
    /**
     * Same pattern as Autolevel 1, passing the auto-level-2 command.
     */
    View.OnTouchListener Autolevel2_btn_btnListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                StartBusy_fragment(MainActivity.CMD_auto_level_2);
                v.performClick();
            }
            return true;
        }
    };
    /**
     * Same pattern, passing the tank command, which is also blocked when the Options are not all
     * 2.
     */
    View.OnTouchListener AutolevelTank_btn_btnListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                StartBusy_fragment(MainActivity.CMD_auto_tank);
                v.performClick();
            }
            return true;
        }
    };
    /**
     * Same pattern, passing the stabilize command, which may go ahead after confirmation.
     */
    View.OnTouchListener Stabilize_btn_btnListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                StartBusy_fragment(MainActivity.CMD_auto_stabilize);
                v.performClick();
            }
            return true;
        }
    };
    /**
     * Same pattern, passing the store command, which may go ahead after confirmation.
     */
    View.OnTouchListener Store_btn_btnListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                StartBusy_fragment(MainActivity.CMD_auto_store);
                v.performClick();
            }
            return true;
        }
    };

    /**
     * Last type passed to StartBusy_fragment; its dialog branches compare this field rather than
     * the parameter, though both hold the same value.
     */
    byte HulpTypeLeveling = 0;
    /**
     * Uses the same four Option bytes as StartBusy_fragment: if all equal 2, ManualActivity opens
     * at once, otherwise a confirm dialog opens it on the positive button. Unlike
     * StartBusy_fragment, there is no BluetoothControlActief_flg check here.
     */
    View.OnTouchListener Manual_btn_btnListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if ((MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).get_variable(MainActivity.SystemStatus_1.Option_1.getValue()).byteValue == 2) &&
                        (MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).get_variable(MainActivity.SystemStatus_1.Option_2.getValue()).byteValue == 2) &&
                        (MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).get_variable(MainActivity.SystemStatus_1.Option_3.getValue()).byteValue == 2) &&
                        (MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).get_variable(MainActivity.SystemStatus_1.Option_4.getValue()).byteValue == 2))
                             {
                        Intent intent = new Intent(getActivity(), ManualActivity.class);
                        startActivity(intent);
                    } else {
                        AlertDialog.Builder builder = new AlertBuilder(getActivity());
                        builder.setMessage(getResources().getString(R.string.Leveling_SlidesNotRetracted_Message));
                        builder.setTitle(getResources().getString(R.string.Leveling_SlidesNotRetracted_Title));
                        builder.setCancelable(false);
                        builder.setPositiveButton(
                                getResources().getString(R.string.Leveling_SlidesNotRetracted_PosBtn),
                                (dialog, id) -> {
                                    Intent intent = new Intent(getActivity(), ManualActivity.class);
                                    startActivity(intent);
                                });
                        builder.setNegativeButton(
                                getResources().getString(R.string.Leveling_SlidesNotRetracted_NegBtn),
                                (dialog, id) -> {
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        dialog.getWindow();
                    }
                    // Reports the click in both branches, after the activity start or after the
                    // dialog is shown.
                    v.performClick();
                }
            return true;
        }
    };
}
