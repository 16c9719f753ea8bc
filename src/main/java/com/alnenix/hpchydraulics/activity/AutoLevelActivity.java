/*
 * Runs the screen for one automatic leveling operation chosen by the intent byte "levelingType":
 * leveling, tank, store or stabilize. It also shows a level bubble and the state of each of the
 * four legs. Two java.util.Timer threads drive it. The Bluetooth timer repeatedly sends a 20-byte
 * command frame through Functions.SendToModuleArray, carrying either the operation code or
 * MainActivity.CMD_Off. The visual timer posts every 100 ms to the UI thread, where it moves the
 * bubble, recolours the leg buttons and closes the screen when MainActivity.HandBrake_flg is
 * false. All live readings come from the shared MainActivity.bluetoothdata store. The field
 * LevellingActive links the two paths: levelling_done or levelling_fail clears it on the UI
 * thread. From then on the frames carry off, and the Stop button closes the screen. onResume
 * starts both timers, and onPause stops them and finishes the activity.
 */
package com.alnenix.hpchydraulics.activity;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.alnenix.hpchydraulics.R;
import com.alnenix.hpchydraulics.activity.MainActivity.SystemConfig_1;
import com.alnenix.hpchydraulics.activity.MainActivity.SystemStatus_1;
import com.alnenix.hpchydraulics.activity.MainActivity.SystemStatus_2;
import com.alnenix.hpchydraulics.functions.Functions;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each instance lives for one resume only, because onPause always calls finish.
 */
public class AutoLevelActivity extends MyBaseActivity {
    private final String TAG = AutoLevelActivity.class.getSimpleName();
    /**
     * Static and reused for every frame. The receive-timeout branch in HandleBluetoothTimerTask
     * resends whatever frame was last built here.
     */
    private static byte[] SendArray = new byte[20];
    private Timer Visualtimer;
    private TextView Status_text_lbl, Busy_Error_lbl;
    private ImageView Bubble, Status_Image;
    private Button StopButton;
    private MenuItem VoltageMenuItem;
    private ProgressBar Levelling_progressBar;
    /**
     * old_RxAutoStatus holds the auto status at entry. Completion is only accepted after this
     * value has been seen to fall to 0.
     */
    private int OldVoltage = 0, old_RxAutoStatus = 0;
    /**
     * A zero Bubble_width or Bubble_height means the bubble bitmap has not been sized yet. The
     * int_old_ values hold the last raw axis readings, so a redraw can be skipped when nothing
     * changed.
     */
    private int Bubble_width = 0, Bubble_height = 0, int_old_LinksRechts_Value = 0, int_old_FrontRear_Value = 0, DisplayScreenlayout = 0, old_LV = 0, old_RV = 0, old_LA = 0, old_RA = 0;
    /**
     * Error flags used by the Bluetooth task's error check. They are read in onResume and read
     * again in ErrorReason.
     */
    private short RxErrorStatus1_flgs = 0;
    private byte autolevel_TypeLeveling = 0;
    private float DisplayScale = 0;
    /**
     * LevellingActive starts true and is set false only inside the UI runnables of levelling_done
     * and levelling_fail. StopButton_Pressed_bool, once set, stops the operation code from being
     * sent again.
     */
    private boolean OnPauseGeweest = false, StopButton_Pressed_bool = false, VisualTimerRunning_flg = false, FirstMessageTransmitted = false, TrailerModeActive = false, LevellingActive = true;
    /**
     * Vacuum error bit of the airseal status byte.
     */
    private final int AirsealStatus_Vacuum_Error = 4;

    /**
     * Each constant holds the layout id of one leg button. Handle_Stut_color passes the ordinal (0
     * to 3, in declaration order) to get_manual_stut_button, so reordering the constants changes
     * which button each status drives.
     */
    private enum AutoStutButtons {
        Stut_Front_Left_btn(R.id.stut_front_left_btn),
        Stut_Front_Right_btn(R.id.stut_front_right_btn),
        Stut_Rear_Left_btn(R.id.stut_back_left_btn),
        Stut_Rear_Right_btn(R.id.stut_back_right_btn);


        private int button;

        private AutoStutButtons(final int button) {
            this.button = button;
        }

        public int getButtonID() {
            return this.button;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Bit 3 of the status bits selects the trailer layout. This must be decided before
        // setContentView, because every findViewById below looks in the chosen layout.
        if (Functions.checkBitPos(MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_2.getValue()).get_variable(SystemStatus_2.Status_Bits.getValue()).byteValue, 3)) {
            TrailerModeActive = true;
        }
        if (TrailerModeActive) {
            setContentView(R.layout.activity_autolevel_trailer);
        } else {
            setContentView(R.layout.activity_autolevel_camper);
        }


        Levelling_progressBar = findViewById(R.id.autolevel_progressbar);
        Status_Image = findViewById(R.id.autolevel_status_image);

        StopButton = findViewById(R.id.autolevel_Stop_btn);

        Busy_Error_lbl = findViewById(R.id.autolevel_Error_lbl);
        Status_text_lbl = findViewById(R.id.autolevel_Label);

        Levelling_progressBar.setVisibility(View.VISIBLE);

        Busy_Error_lbl.setVisibility(View.GONE);
        Status_Image.setVisibility(View.GONE);

        Toolbar myChildToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myChildToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);

        StopButton_Pressed_bool = false;
        OnPauseGeweest = false;

        // Without this snapshot, an auto status that is already nonzero at entry would count as
        // completion on the first tick.
        old_RxAutoStatus = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).get_variable(SystemStatus_1.AutoStatus_flgs.getValue()).shortValue;

        StopButton.setOnTouchListener(StopButton_Listener);

        // A missing extra gives 0. Any value that matches no case in the switch below ends the
        // screen.
        autolevel_TypeLeveling = getIntent().getByteExtra("levelingType", (byte) 0);

        Bubble = findViewById(R.id.camper_bubble);

        DisplayScale = getResources().getDisplayMetrics().density;
        // The size class is 1 for small, 2 for normal, 3 for large, 4 for xlarge and 0 if
        // undefined. Handle_Bubble uses it as a multiplier, so an undefined size keeps the bubble
        // centred.
        DisplayScreenlayout = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

        // Registers each leg button with MainActivity.buttons under its own layout id, so
        // Handle_Stut_color can later reach it by ordinal.
        MainActivity.buttons.set_manual_stut_button(this, (ImageButton) findViewById(AutoStutButtons.Stut_Front_Left_btn.getButtonID()), AutoStutButtons.Stut_Front_Left_btn.getButtonID());
        MainActivity.buttons.set_manual_stut_button(this, (ImageButton) findViewById(AutoStutButtons.Stut_Front_Right_btn.getButtonID()), AutoStutButtons.Stut_Front_Right_btn.getButtonID());
        MainActivity.buttons.set_manual_stut_button(this, (ImageButton) findViewById(AutoStutButtons.Stut_Rear_Left_btn.getButtonID()), AutoStutButtons.Stut_Rear_Left_btn.getButtonID());
        MainActivity.buttons.set_manual_stut_button(this, (ImageButton) findViewById(AutoStutButtons.Stut_Rear_Right_btn.getButtonID()), AutoStutButtons.Stut_Rear_Right_btn.getButtonID());

        // Sets the title and the busy text for the chosen operation. autolevel_TypeLeveling is
        // also the code the Bluetooth task sends while the operation runs.
        switch (autolevel_TypeLeveling) {
            case MainActivity.CMD_auto_level_1:
                getSupportActionBar().setTitle(R.string.Leveling_Autolevel_1);
                Status_text_lbl.setText(R.string.Busy_Autolevel_1);
                break;
            case MainActivity.CMD_auto_level_2:
                getSupportActionBar().setTitle(R.string.Leveling_Autolevel_2);
                Status_text_lbl.setText(R.string.Busy_Autolevel_2);
                break;
            case MainActivity.CMD_auto_tank:
                getSupportActionBar().setTitle(R.string.Leveling_Tank);
                Status_text_lbl.setText(R.string.Busy_Tank);
                break;
            case MainActivity.CMD_auto_store:
                getSupportActionBar().setTitle(R.string.Leveling_Store);
                Status_text_lbl.setText(R.string.Busy_Store);
                break;
            case MainActivity.CMD_auto_stabilize:
                getSupportActionBar().setTitle(R.string.Leveling_Stabilize);
                Status_text_lbl.setText(R.string.Busy_Stabilize);
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LevellingActive = true;

        // The Bluetooth timer is started before the error flags are read below. Its first run
        // waits one full period, so that read normally happens before the first check.
        startBluetoothTimer();
        startVisualTimer();

        // Read once here. The error check in the Bluetooth task uses this value until ErrorReason
        // reads it again.
        RxErrorStatus1_flgs = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_2.getValue()).get_variable(SystemStatus_2.IO_Module_ErrorStatus_Display_flgs.getValue()).shortValue;

    }

    @Override
    public void onPause() {
        super.onPause();
        stopBluetoothTimer();
        stopVisualTimer();

        // Leaving the screen in any way ends it. The timers have just stopped, so no further
        // command frames are sent from here.
        finish();
    }

    /**
     * The running flag prevents a second schedule on the same timer. The first run comes 100 ms
     * after the start and then repeats every 100 ms.
     */
    private void startVisualTimer() {
        if (!VisualTimerRunning_flg) {
            VisualTimerRunning_flg = true;
            if (Visualtimer == null) {
                Visualtimer = new Timer();
            }
            Visualtimer.schedule(new TimerTask() {
                public void run() {
                    HandleVisualTimerTask();
                }
            }, 100, 100);
        }
    }

    /**
     * Called on the timer thread. All work is posted to the UI thread because it touches views.
     * Exceptions are logged inside the runnable so that one failed read does not end the app.
     */
    public void HandleVisualTimerTask() {
        if (VisualTimerRunning_flg) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int LinksRechts_Value = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_2.getValue()).get_variable(SystemStatus_2.LeftRightAxis.getValue()).intValue;
                        int FrontRear_Value = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_2.getValue()).get_variable(SystemStatus_2.FrontBackAxis.getValue()).intValue;
                        int Calibrate_LinksRechts_Value = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemConfig_1.getValue()).get_variable(SystemConfig_1.EEPROM_Auto_Level_LR_Axis.getValue()).intValue;
                        int Calibrate_FrontRear_Value = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemConfig_1.getValue()).get_variable(SystemConfig_1.EEPROM_Auto_Level_FB_Axis.getValue()).intValue;
                        Handle_Bubble(LinksRechts_Value, FrontRear_Value, Calibrate_LinksRechts_Value, Calibrate_FrontRear_Value);
                        Handle_Stut_color();


                        // The screen closes on any tick where the shared handbrake flag is false,
                        // whatever the leveling state is.
                        if (!MainActivity.HandBrake_flg) {
                            finish();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "VisualTimer exception: " + e.toString());
                    }
                }
            });
        }
    }

    /**
     * A cancelled Timer cannot take new tasks, so it is set to null. The next start then builds a
     * fresh one.
     */
    public void stopVisualTimer() {
        VisualTimerRunning_flg = false;
        if (Visualtimer != null) {
            Visualtimer.cancel();
            Visualtimer.purge();
            Visualtimer = null;
        }
    }

    /**
     * Bluetooth_Timer_value counts connected ticks. It is reset to 0 each time a frame is sent and
     * capped at 9999999, so it cannot overflow.
     */
    private Timer Bluetoothtimer;
    private int Bluetooth_Timer_value = 0;
    private boolean BluetoothTimerRunning_flg = false;

    /**
     * Same start guard as the visual timer. The period is the shared
     * MainActivity.SendTimers_TimerValue_ms, used as both delay and interval.
     */
    private void startBluetoothTimer() {
        if (!BluetoothTimerRunning_flg) {
            BluetoothTimerRunning_flg = true;
            if (Bluetoothtimer == null) {
                Bluetoothtimer = new Timer();
            }
            Bluetoothtimer.schedule(new TimerTask() {
                public void run() {
                    HandleBluetoothTimerTask();
                }
            }, MainActivity.SendTimers_TimerValue_ms, MainActivity.SendTimers_TimerValue_ms);
        }
    }

    public void stopBluetoothTimer() {
        BluetoothTimerRunning_flg = false;
        if (Bluetoothtimer != null) {
            Bluetoothtimer.cancel();
            Bluetoothtimer.purge();
            Bluetoothtimer = null;
        }
    }


    /**
     * Runs on the timer thread and does nothing until MainActivity.ConfigReceived_flg is set. Its
     * view changes are passed to levelling_done and levelling_fail, which post to the UI thread.
     */
    public void HandleBluetoothTimerTask() {
        if (BluetoothTimerRunning_flg) {
            if (MainActivity.ConfigReceived_flg) {


                short RxAutoStatus = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).get_variable(SystemStatus_1.AutoStatus_flgs.getValue()).shortValue;


                // Edge detection on the auto status. Example: at entry the old value is 5.
                // Readings of 5, 5 do nothing; a reading of 0 clears the old value; a later
                // reading of 3 then counts as done.
                if (old_RxAutoStatus > 0) {
                    if (RxAutoStatus == 0) {
                        old_RxAutoStatus = 0;
                    }
                }

                Log.d(TAG, "old_RxAutoStatus = " + old_RxAutoStatus + " RxAutoStatus = " + RxAutoStatus);

                // The frame carries off unless the branch below picks the operation code. Order of
                // checks: error first, then completion, then the running case.
                byte TxleveloffValue = MainActivity.CMD_Off;
                {
                    // The live MainActivity.RxErrorStatus1_Active is combined with the
                    // pressure-sensor bit from the stored flags. LevellingActive is cleared only
                    // when the posted runnable runs, so this branch can fire on more than one
                    // tick.
                    if (LevellingActive && ((MainActivity.RxErrorStatus1_Active) || ((RxErrorStatus1_flgs & MainActivity.ErrorStatus1_PressuresensorNotActive_flg) > 0))) {
                        Log.d(TAG, "DoneError  RxErrorStatus1_Active = " + MainActivity.RxErrorStatus1_Active);
                        levelling_fail();
                        TxleveloffValue = MainActivity.CMD_Off;
                    } else if ((LevellingActive) && (RxAutoStatus > 0) && (old_RxAutoStatus == 0))
                    {
                        TxleveloffValue = MainActivity.CMD_Off;
                        levelling_done();
                        Log.d(TAG, "RxAutoStatus = " + RxAutoStatus);
                    } else if ((StopButton_Pressed_bool == false) && LevellingActive) {
                        // The operation code is sent only while leveling is active and Stop has
                        // not been pressed. Each tick re-sends it to keep the operation running.
                        TxleveloffValue = autolevel_TypeLeveling;
                    }
                }

                // Receive Message timeout handling
                if (MainActivity.RxStillComing_tmr < 40) {
                    // Counts ticks up to 40. At 40 the last frame is sent again unchanged and the
                    // counter starts over from 0.
                    MainActivity.RxStillComing_tmr++;
                } else {
                    Log.d(TAG, "         RxStillComing_tmr()   ");
                    Functions.SendToModuleArray(SendArray);
                    final StringBuilder sb = new StringBuilder();
                    for (byte b : SendArray) {
                        sb.append((char) b);
                    }
                    Log.d(TAG, "  SendToModuleArray   =" + sb);

                    MainActivity.RxStillComing_tmr = 0;
                }


                // Nothing new is sent while disconnected or while MainActivity.waitForResponse is
                // set. Bluetooth_Timer_value still counts in the second case.
                if (!MainActivity.DeviceConnected_flg) {
                } else {


                    if (MainActivity.waitForResponse) {
                    } else {
                        Bluetooth_Timer_value = 0;
                        // Keeps the counter within 32 to 127. Example: 126 becomes 127, and the
                        // next frame wraps 127 back to 32; any value outside the range also
                        // restarts at 32.
                        if ((MainActivity.Tx_COMMAND_ACK_Sendcounter < 127) && (MainActivity.Tx_COMMAND_ACK_Sendcounter >= 32)) {
                            MainActivity.Tx_COMMAND_ACK_Sendcounter++;
                        } else {
                            MainActivity.Tx_COMMAND_ACK_Sendcounter = 32;
                        }

                        // Message numbers alternate 0x22, 0x23, 0x22 from frame to frame. Any
                        // other stored value restarts at 0x22.
                        if (MainActivity.Tx_COMMAND_MessageNR_toSend == 0x22)
                        {
                            MainActivity.Tx_COMMAND_MessageNR_toSend = 0x23;
                        } else {
                            MainActivity.Tx_COMMAND_MessageNR_toSend = 0x22;
                        }

                        // Bytes 4 to 19 carry no data, so they stay at ASCII '0'.
                        Arrays.fill(SendArray, (byte) 0x30);

                        SendArray[0] = MainActivity.Tx_COMMAND_MessageNR_toSend;
                        SendArray[1] = MainActivity.Tx_COMMAND_ACK_Sendcounter;

                        // The command byte travels as two ASCII bytes, first the MSB part and then
                        // the LSB part, as produced by Functions.ConvertToAscii.
                        SendArray[2] = Functions.ConvertToAscii(TxleveloffValue, Functions.MSB);
                        SendArray[3] = Functions.ConvertToAscii(TxleveloffValue, Functions.LSB);


                        Functions.SendToModuleArray(SendArray);
                        final StringBuilder sb = new StringBuilder();
                        for (byte b : SendArray) {
                            sb.append((char) b);
                        }
                        Log.d(TAG, "  SendToModuleArray   =" + sb);

                        FirstMessageTransmitted = true;
                    }

                    if (Bluetooth_Timer_value < 9999999) {
                        Bluetooth_Timer_value++;
                    }
                }
            }
        }
    }

    /**
     * Acts only on ACTION_UP and consumes every touch event. While leveling runs, a press is
     * handled as a stop with no error; after it has ended, levelling_done goes to its finish
     * branch. performClick keeps accessibility click handling working.
     */
    View.OnTouchListener StopButton_Listener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {

                StopButton_Pressed_bool = true;
                if (LevellingActive) {
                    levelling_fail();
                } else {
                    levelling_done();
                }
                v.performClick();
            }
            return true;
        }
    };

    /**
     * Posts the "done" display once. If leveling has already ended, it closes the screen instead,
     * which is how the Stop button exits.
     */
    private void levelling_done() {
        if (LevellingActive) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "levelling_done()");
                    LevellingActive = false;
                    Levelling_progressBar.setVisibility(View.GONE);

                    Status_Image.setVisibility(View.VISIBLE);
                    Status_Image.setImageResource(R.mipmap.ic_leveling_done);
                    Status_text_lbl.setText(R.string.Busy_ManualDone);
                    StopButton.setBackground(getDrawable(R.drawable.button_layout_blue_border));
                    StopButton.setText(R.string.Autolevel_Process_done_btn);
                    StopButton.setTextColor(getResources().getColor(R.color.textColorPrimary));


                }
            });

        } else {
            finish();
        }
    }


    /**
     * Shows the failure display with the text built by ErrorReason. Like levelling_done, it closes
     * the screen if leveling has already ended.
     */
    private void levelling_fail() {

        if (LevellingActive) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "levelling_fail()");
                    LevellingActive = false;
                    Levelling_progressBar.setVisibility(View.GONE);

                    Status_Image.setVisibility(View.VISIBLE);
                    Status_Image.setImageResource(R.mipmap.ic_leveling_fail);
                    String ErrorText;
                    ErrorText = ErrorReason();
                    // An empty result means no listed error bit and no vacuum error, which is
                    // handled as a stop by the user.
                    if (ErrorText.equals("")) {
                        Status_text_lbl.setText(R.string.Busy_ManualStopped);
                    } else {
                        Status_text_lbl.setText(ErrorText);
                    }
                    StopButton.setBackground(getDrawable(R.drawable.button_layout_blue_border));
                    StopButton.setText(R.string.Autolevel_Process_done_btn);
                    StopButton.setTextColor(getResources().getColor(R.color.textColorPrimary));
                }
            });

        } else {
            finish();
        }
    }


    /**
     * Reads the error flags again, which also refreshes the copy used by the Bluetooth task. While
     * an error is active, it adds one message line for each listed bit, in the order checked,
     * followed by the see-display line. It returns an empty string if none of those bits is set,
     * and also when there is no error and no vacuum bit.
     */
    private String ErrorReason() {
        String ErrorText = "";
        RxErrorStatus1_flgs = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_2.getValue()).get_variable(SystemStatus_2.IO_Module_ErrorStatus_Display_flgs.getValue()).shortValue;

        if ((MainActivity.RxErrorStatus1_Active) || (((RxErrorStatus1_flgs) & MainActivity.ErrorStatus1_PressuresensorNotActive_flg) > 0)) {
            if ((RxErrorStatus1_flgs & MainActivity.ErrorStatus1_OutOfRange_flg) > 0) {
                ErrorText += getResources().getString(R.string.DoneError_Error1) + "\n";
            }
            if ((RxErrorStatus1_flgs & MainActivity.ErrorStatus1_CAN_Hoeksensor_Error_flg) > 0) {
                ErrorText += getResources().getString(R.string.DoneError_Error2) + "\n";
            }
            if ((RxErrorStatus1_flgs & MainActivity.ErrorStatus1_PressuresensorNotActive_flg) > 0) {
                ErrorText += getResources().getString(R.string.DoneError_Error3) + "\n";
            }
            if ((RxErrorStatus1_flgs & MainActivity.ErrorStatus1_Alarm_1_flg) > 0) {
                ErrorText += getResources().getString(R.string.DoneError_Error4) + "\n";
            }
            if ((RxErrorStatus1_flgs & MainActivity.ErrorStatus1_Warning_flg) > 0) {
                ErrorText += getResources().getString(R.string.DoneError_Error5) + "\n";
            }
            if ((RxErrorStatus1_flgs & MainActivity.ErrorStatus1_OutputOpenLoad_flg) > 0) {
                ErrorText += getResources().getString(R.string.DoneError_Error6) + "\n";
            }
            if ((RxErrorStatus1_flgs & MainActivity.ErrorStatus1_AutoLevelTimeOut_flg) > 0) {
                ErrorText += getResources().getString(R.string.DoneError_Error7) + "\n";
            }
            if ((RxErrorStatus1_flgs & MainActivity.ErrorStatus1_AutoLevelFailure_flg) > 0) {
                ErrorText += getResources().getString(R.string.DoneError_Error8) + "\n";
            }

            if (ErrorText.equals("")) {
            } else {
                ErrorText += "\n" + getResources().getString(R.string.DoneError_Error_SeeDisplay);
                Log.d(TAG, "HPCErrorLabel pos1  ErrorText =  " + ErrorText);
                // This label text is replaced by the caller right after it returns with the same
                // string.
                Status_text_lbl.setText(ErrorText);
            }
        } else if ((((MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).get_variable(SystemStatus_1.AirsealStatus_flgs.getValue()).byteValue & AirsealStatus_Vacuum_Error) > 0))) {
            // The vacuum branch is checked only when no error is active. Its bit is value 4 (bit
            // 2) of the airseal status byte.
            ErrorText = getResources().getString(R.string.DoneError_VacuumError) + "\n";
            ErrorText += "\n" + getResources().getString(R.string.DoneError_Error_SeeDisplay);
            Log.d(TAG, "ErrorLabel pos2  ErrorText =  " + ErrorText);
            getSupportActionBar().setLogo(R.mipmap.ic_arrow_back_white_48dp);
        } else {
            Log.d(TAG, "ErrorLabel pos4  ErrorText =  " + ErrorText);
        }
        return ErrorText;
    }

    /**
     * All four inputs are raw readings. The bubble offset comes from reading minus calibration on
     * each axis, turned into view padding.
     */
    void Handle_Bubble(int LinksRechts_Value, int FrontRear_Value, int Calibrate_LinksRechts_Value, int Calibrate_FrontRear_Value) {

        // values outside 4500..30500 are shifted by 18000 to bring them into range
        int Aligned_Calibrate_LinksRechts_Value = Calibrate_LinksRechts_Value;
        // Calibration and reading are shifted in the same way, so their difference stays small
        // across the wrap. Example: reading 35900 becomes 17900 and calibration 100 becomes 18100.
        // The difference is -200, not 35800. A value of 35000 becomes 53000 and then wraps to
        // 17000.
        if ((Calibrate_LinksRechts_Value >= 4500) && (Calibrate_LinksRechts_Value <= 30500)) {
            // no realign needed
        } else {
            Aligned_Calibrate_LinksRechts_Value += 18000;
            if (Aligned_Calibrate_LinksRechts_Value > 36000) {
                Aligned_Calibrate_LinksRechts_Value -= 36000;
            }
        }
        int Aligned_Calibrate_FrontRear_Value = Calibrate_FrontRear_Value;
        if ((Calibrate_FrontRear_Value >= 4500) && (Calibrate_FrontRear_Value <= 30500)) {
            // no realign needed
        } else {
            Aligned_Calibrate_FrontRear_Value += 18000;
            if (Aligned_Calibrate_FrontRear_Value > 36000) {
                Aligned_Calibrate_FrontRear_Value -= 36000;
            }
        }

        int Aligned_LinksRechts_Value = LinksRechts_Value;
        if ((LinksRechts_Value >= 4500) && (LinksRechts_Value <= 30500)) {
            // no realign needed
        } else {
            Aligned_LinksRechts_Value += 18000;
            if (Aligned_LinksRechts_Value > 36000) {
                Aligned_LinksRechts_Value -= 36000;
            }
        }
        int Aligned_FrontRear_Value = FrontRear_Value;
        if ((FrontRear_Value >= 4500) && (FrontRear_Value <= 30500)) {
            // no realign needed
        } else {
            Aligned_FrontRear_Value += 18000;
            if (Aligned_FrontRear_Value > 36000) {
                Aligned_FrontRear_Value -= 36000;
            }
        }


        double LinksRechts_Value_double, FrontRear_Value_double;
        LinksRechts_Value_double = (Aligned_LinksRechts_Value - Aligned_Calibrate_LinksRechts_Value);  // in degrees *100
        FrontRear_Value_double = (Aligned_FrontRear_Value - Aligned_Calibrate_FrontRear_Value);  // in degrees *100


        // The measured size is 0 until layout has run, so this branch retries on every tick until
        // it gets a real size. The bitmap is scaled to a quarter of that size. The tick that does
        // the sizing does not position the bubble.
        if ((Bubble_width == 0) || (Bubble_height == 0)) {
            Log.d(TAG, "LeftRight_Calibrated_Value = " + Calibrate_LinksRechts_Value + "   FrontRear_Calibrated_Value = " + Calibrate_FrontRear_Value);
            Bubble_width = Bubble.getMeasuredWidth();
            Bubble_height = Bubble.getMeasuredHeight();
            Log.d(TAG, "Bubble_width = " + Bubble_width + " Bubble_height = " + Bubble_height + "   DisplayScale = " + DisplayScale + "    DisplayScreenlayout = " + DisplayScreenlayout);


            Bubble_width = Bubble_width / 4;
            Bubble_height = Bubble_height / 4;


            Bitmap Camper_Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.waterpas_bubble);
            Camper_Bitmap = Bitmap.createScaledBitmap(Camper_Bitmap, Bubble_width, Bubble_height, true);
            Bubble.setDrawingCacheEnabled(true);
            Bubble.setImageBitmap(Camper_Bitmap);
            Bubble.buildDrawingCache();

        } else {
            // Only the raw axis readings are compared, so a change in the calibration values alone
            // does not move the bubble until an axis reading changes.
            if ((int_old_LinksRechts_Value == LinksRechts_Value) && (int_old_FrontRear_Value == FrontRear_Value)) {
                // no need to revisualize
            } else {
                int_old_LinksRechts_Value = LinksRechts_Value;
                int_old_FrontRear_Value = FrontRear_Value;

                int leftright_padding_int, fronat_rear_padding_int, max_leftright_padding_int;

                // Example: a difference of 140, density 2 and the normal size class 2 give 140 × 2
                // / 14 = 20, then × 2 = 40 pixels of padding.
                double leftright_padding_double = (((LinksRechts_Value_double) * DisplayScale) / (14.0));
                double fronat_rear_padding_double = (((FrontRear_Value_double) * DisplayScale) / (14.0));

                leftright_padding_int = (int) (leftright_padding_double * DisplayScreenlayout);
                fronat_rear_padding_int = (int) (fronat_rear_padding_double * DisplayScreenlayout);

                // The same limit applies to both axes. With density 2 and size class 2 it is 2 × 2
                // × 25 = 100 pixels, reached at a difference of 350.
                max_leftright_padding_int = (int) (DisplayScale * DisplayScreenlayout * (25.0F));
                if (leftright_padding_int > max_leftright_padding_int) {
                    leftright_padding_int = max_leftright_padding_int;
                }
                if (fronat_rear_padding_int > max_leftright_padding_int) {
                    fronat_rear_padding_int = max_leftright_padding_int;
                }
                if (leftright_padding_int < (-1 * max_leftright_padding_int)) {
                    leftright_padding_int = (-1 * max_leftright_padding_int);
                }
                if (fronat_rear_padding_int < (-1 * max_leftright_padding_int)) {
                    fronat_rear_padding_int = (-1 * max_leftright_padding_int);
                }

                // Padding cannot be negative, so the sign of each offset picks the side. A
                // positive left-right offset pads the right side and a negative one pads the left.
                // A positive front-rear offset pads the top and a negative one pads the bottom.
                if ((leftright_padding_int >= 0) && (fronat_rear_padding_int >= 0)) {
                    Bubble.setPadding(0, fronat_rear_padding_int, leftright_padding_int, 0);  // left, top, right, bottom
                } else if ((leftright_padding_int < 0) && (fronat_rear_padding_int >= 0)) {
                    Bubble.setPadding(-1 * leftright_padding_int, fronat_rear_padding_int, 0, 0);  // left, top, right, bottom
                } else if ((leftright_padding_int >= 0) && (fronat_rear_padding_int < 0)) {
                    Bubble.setPadding(0, 0, leftright_padding_int, -1 * fronat_rear_padding_int);  // left, top, right, bottom
                } else {
                    Bubble.setPadding(-1 * leftright_padding_int, 0, 0, -1 * fronat_rear_padding_int);  // left, top, right, bottom
                }

                Bubble.invalidate();
            }
        }
    }


    /**
     * Counts visual ticks from 0 to 11 to make the blink phase. Ticks 6 to 11 show the active
     * image and 0 to 5 the inactive one. At 100 ms per tick that is 0.6 s each way.
     */
    private int Stut_tmr_val = 0;


    void Handle_Stut_color() {

        try {

            // Bits are read in pairs, one pair per leg: bits 0/1 front right, 2/3 front left, 4/5
            // rear right, 6/7 rear left.
            short AutoLevelStatus = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).get_variable(SystemStatus_1.Stut_Active_Status.getValue()).shortValue;

            // Front Left, Front Right, Back Left, Back Right
            byte StutStatus_lv = 0, StutStatus_la = 0, StutStatus_rv = 0, StutStatus_ra = 0;


            StutStatus_lv = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).get_variable(SystemStatus_1.Cylinder_LeftFront.getValue()).byteValue;
            StutStatus_rv = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).get_variable(SystemStatus_1.Cylinder_RightFront.getValue()).byteValue;
            StutStatus_la = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).get_variable(SystemStatus_1.Cylinder_LeftBack.getValue()).byteValue;
            StutStatus_ra = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).get_variable(SystemStatus_1.Cylinder_RightBack.getValue()).byteValue;


            // Cylinder values 1, 2 and 4 each pick an image. Any other value leaves that button's
            // background as it was.
            if (StutStatus_lv == 1) // raise stut
            {
                MainActivity.buttons.get_manual_stut_button(AutoStutButtons.Stut_Front_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_out_pressure));
            }
            if (StutStatus_rv == 1) {
                MainActivity.buttons.get_manual_stut_button(AutoStutButtons.Stut_Front_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_out_pressure));
            }
            if (StutStatus_la == 1) {
                MainActivity.buttons.get_manual_stut_button(AutoStutButtons.Stut_Rear_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_out_pressure));
            }
            if (StutStatus_ra == 1) {
                MainActivity.buttons.get_manual_stut_button(AutoStutButtons.Stut_Rear_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_out_pressure));
            }

            if (StutStatus_lv == 2)  // lower stut
            {
                MainActivity.buttons.get_manual_stut_button(AutoStutButtons.Stut_Front_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_in));
            }
            if (StutStatus_rv == 2) {
                MainActivity.buttons.get_manual_stut_button(AutoStutButtons.Stut_Front_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_in));
            }
            if (StutStatus_la == 2) {
                MainActivity.buttons.get_manual_stut_button(AutoStutButtons.Stut_Rear_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_in));
            }
            if (StutStatus_ra == 2) {
                MainActivity.buttons.get_manual_stut_button(AutoStutButtons.Stut_Rear_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_in));
            }

            if (StutStatus_lv == 4) // active stut
            {
                MainActivity.buttons.get_manual_stut_button(AutoStutButtons.Stut_Front_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_active));
            }
            if (StutStatus_rv == 4) {
                MainActivity.buttons.get_manual_stut_button(AutoStutButtons.Stut_Front_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_active));
            }
            if (StutStatus_la == 4) {
                MainActivity.buttons.get_manual_stut_button(AutoStutButtons.Stut_Rear_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_active));
            }
            if (StutStatus_ra == 4) {
                MainActivity.buttons.get_manual_stut_button(AutoStutButtons.Stut_Rear_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_active));
            }

            // The blink checks come after the cylinder states, so for a leg whose bits are set the
            // blink image replaces the one chosen above on the same tick.
            if ((Functions.checkBitPos(AutoLevelStatus, 0)) || (Functions.checkBitPos(AutoLevelStatus, 1))) {
                if (Stut_tmr_val >= 6) {
                    MainActivity.buttons.get_manual_stut_button(AutoStutButtons.Stut_Front_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_active));
                } else {
                    MainActivity.buttons.get_manual_stut_button(AutoStutButtons.Stut_Front_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_not_active));
                }
            }
            if ((Functions.checkBitPos(AutoLevelStatus, 2)) || (Functions.checkBitPos(AutoLevelStatus, 3))) {
                if (Stut_tmr_val >= 6) {
                    MainActivity.buttons.get_manual_stut_button(AutoStutButtons.Stut_Front_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_active));
                } else {
                    MainActivity.buttons.get_manual_stut_button(AutoStutButtons.Stut_Front_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_not_active));
                }
            }
            if ((Functions.checkBitPos(AutoLevelStatus, 4)) || (Functions.checkBitPos(AutoLevelStatus, 5))) {
                if (Stut_tmr_val >= 6) {
                    MainActivity.buttons.get_manual_stut_button(AutoStutButtons.Stut_Rear_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_active));
                } else {
                    MainActivity.buttons.get_manual_stut_button(AutoStutButtons.Stut_Rear_Right_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_not_active));
                }
            }
            if ((Functions.checkBitPos(AutoLevelStatus, 6)) || (Functions.checkBitPos(AutoLevelStatus, 7))) {
                if (Stut_tmr_val >= 6) {
                    MainActivity.buttons.get_manual_stut_button(AutoStutButtons.Stut_Rear_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_active));
                } else {
                    MainActivity.buttons.get_manual_stut_button(AutoStutButtons.Stut_Rear_Left_btn.ordinal()).set_Background(getResources().getDrawable(R.drawable.manual_stut_not_active));
                }
            }

            Log.d(TAG, "              StutStatus LV = " + StutStatus_lv + "  LA = " + StutStatus_la + "  RV = " + StutStatus_rv + "  RA = " + StutStatus_ra);
        } catch (Exception e) {
            Log.d(TAG, "              onDestroy()   Exception = " + e);
        }
        // The blink counter advances even when a read above threw, so the blink timing keeps
        // going.
        Stut_tmr_val++;
        if (Stut_tmr_val >= 12) {
            Stut_tmr_val = 0;
        }
    }

}
