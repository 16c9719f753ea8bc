/*
 * Screen of extra option buttons for a hydraulic unit, driven by data and flags held statically in
 * MainActivity. On creation it registers six buttons with the shared button list and hides those
 * the configuration does not activate. It then shows a warning popup and adds a battery voltage
 * menu item. While the fragment is resumed and a device is connected, a timer posts work to the UI
 * thread every 500 ms. Each tick picks the current error state, which enables or disables the
 * buttons and sets the info label, refreshes the voltage title and sends a command frame. onResume
 * starts the timer and onPause stops it.
 */
package com.alnenix.hpchydraulics.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnenix.hpchydraulics.Alert.AlertWarning;
import com.alnenix.hpchydraulics.Alert.CustomAlert;
import com.alnenix.hpchydraulics.R;
import com.alnenix.hpchydraulics.functions.Functions;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class OptionButtonFragment extends Fragment {

    // Timer operations
    private int Timer_value = 0;      // counts timer ticks while no response is awaited
    /**
     * Created in startTimer and dropped in stopTimer, because a cancelled Timer cannot be
     * scheduled again.
     */
    private Timer optionButtonTimer;

    /**
     * Codes passed to HandleErrorLabel to choose which message the info label shows.
     */
    final byte ErrorStatusActive_None = 0;
    final byte ErrorStatusActive_Error = 1;
    final byte ErrorStatusActive_NotConnected = 2;
    final byte ErrorStatusActive_FirstControl = 3;
    /**
     * Last raw voltage reading shown; the menu title is rewritten only when a new reading differs
     * from it.
     */
    private int OldVoltage = 0;
    /**
     * Together with the other Old fields, this remembers the last applied UI state so that views
     * are touched only when an input changes.
     */
    private byte OldErrorStatusLabel_sts_ErrorAct = 0;
    /**
     * Reused for every outgoing command frame, so all 20 bytes are refilled before each send.
     */
    private byte[] SendArray = new byte[20];
    private TextView infoTextView;
    private MenuItem VoltageMenuItem;
    private boolean OldErrorLabel_sts_Show = false;
    private boolean OldButtonsEnabled = true;
    private boolean OldHandBrake = true;
    /**
     * Guards against scheduling the timer twice. It also lets a tick that is already running skip
     * its work after stopTimer.
     */
    private boolean TimerRunning_flg = false;
    private final String TAG = "OptionButtonFragment";

    //**********************************************************************************************
    // Main initiation of fragment
    //**********************************************************************************************
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_optionbutton, container, false);

        // Later code reaches these buttons only by index through get_option_button, so visibility
        // and enabling depend on the order set_option_button stores them in.
        MainActivity.buttons.set_option_button(getActivity(), (Button) rootView.findViewById(R.id.Extra_1_btn), R.id.Extra_1_btn);
        MainActivity.buttons.set_option_button(getActivity(), (Button) rootView.findViewById(R.id.Extra_2_btn), R.id.Extra_2_btn);
        MainActivity.buttons.set_option_button(getActivity(), (Button) rootView.findViewById(R.id.Extra_3_btn), R.id.Extra_3_btn);
        MainActivity.buttons.set_option_button(getActivity(), (Button) rootView.findViewById(R.id.Extra_4_btn), R.id.Extra_4_btn);
        MainActivity.buttons.set_option_button(getActivity(), (Button) rootView.findViewById(R.id.Extra_5_btn), R.id.Extra_5_btn);
        MainActivity.buttons.set_option_button(getActivity(), (Button) rootView.findViewById(R.id.Extra_6_btn), R.id.Extra_6_btn);

        infoTextView = rootView.findViewById(R.id.option_info_textview);

        // All five values come from the SystemConfig_5 module, so they reflect whatever
        // configuration was last received.
        short slidesActivated = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemConfig_5.getValue()).get_variable(MainActivity.SystemConfig_5.EEPROM_Slides_Activated.getValue()).shortValue;
        short slide1ScreenPosition = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemConfig_5.getValue()).get_variable(MainActivity.SystemConfig_5.EEPROM_Slide1ToScreenPosition.getValue()).shortValue;
        short slide2ScreenPosition = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemConfig_5.getValue()).get_variable(MainActivity.SystemConfig_5.EEPROM_Slide2ToScreenPosition.getValue()).shortValue;
        short slide3ScreenPosition = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemConfig_5.getValue()).get_variable(MainActivity.SystemConfig_5.EEPROM_Slide3ToScreenPosition.getValue()).shortValue;
        short slide4ScreenPosition = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemConfig_5.getValue()).get_variable(MainActivity.SystemConfig_5.EEPROM_Slide4ToScreenPosition.getValue()).shortValue;

        for (int index = 0; index < MainActivity.buttons.get_option_button_size(); index++) {
            // Each button index is tested against the slidesActivated bits; a false result uses
            // GONE, so the hidden button also takes no layout space.
            if (Functions.checkBitPos(slidesActivated, index))
                MainActivity.buttons.get_option_button(index).get_Button().setVisibility(View.VISIBLE);                // activated
            else
                MainActivity.buttons.get_option_button(index).get_Button().setVisibility(View.GONE);                // not activated
        }
        // These checks run after the loop and override it: a screen position of 0 hides buttons 0
        // to 3 even when their activation bit is set.
        if (slide1ScreenPosition == 0)
            MainActivity.buttons.get_option_button(0).get_Button().setVisibility(View.GONE);    // not activated
        if (slide2ScreenPosition == 0)
            MainActivity.buttons.get_option_button(1).get_Button().setVisibility(View.GONE);    // not activated
        if (slide3ScreenPosition == 0)
            MainActivity.buttons.get_option_button(2).get_Button().setVisibility(View.GONE);    // not activated
        if (slide4ScreenPosition == 0)
            MainActivity.buttons.get_option_button(3).get_Button().setVisibility(View.GONE);    // not activated

        CustomAlert alert = new CustomAlert();
        alert.title = getContext().getString(R.string.extrawarning_alert_title);
        alert.message = getContext().getString(R.string.extrawarning_alert_message);
        alert.btn_pos = getContext().getString(R.string.extrawarning_alert_button);
        // The popup is shown every time the view is created, not once per session.
        AlertWarning.ShowWarningPopup(getActivity(), alert);

        //Show battery voltage in option menu
        setHasOptionsMenu(true);

        // return created layout
        return rootView;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        //Show battery voltage in option menu
        inflater.inflate(R.menu.batteryvoltage, menu);     //This line creates battery field
        // Cached for the timer; it stays null until the menu is built, which is why the voltage
        // update checks it first.
        VoltageMenuItem = menu.findItem(R.id.nav_batt_voltage);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }


    @Override
    public void onResume() {   // starts directly after creating
        Log.d(TAG, "onResume()");
        super.onResume();
        // The timer starts only if a device is already connected at resume time. A connection made
        // later does not start it until the next resume.
        startTimer();
    }


    @Override
    public void onPause() {  // when finished
        Log.d(TAG, "onPause()");
        super.onPause();
        // Stops the periodic work while the fragment is not visible.
        stopTimer();
    }

    /**
     * Acts only when the enable state or the handbrake value changes. The handbrake value only
     * triggers a refresh and does not alter which state is applied. The Old values are stored
     * before the try, so after an exception the same inputs are not retried until one of them
     * changes.
     */
    void Handle_Buttons_enable(boolean Buttons_enabled, boolean HandBrake) {
        if ((OldButtonsEnabled != Buttons_enabled) || (OldHandBrake != HandBrake)) {
            OldButtonsEnabled = Buttons_enabled;
            OldHandBrake = HandBrake;

            try {
                if (Buttons_enabled) {
                    //First disable to enforce enable
                    MainActivity.buttons.get_option_button(0).get_Button().setEnabled(false);
                    MainActivity.buttons.get_option_button(0).get_Button().setEnabled(false);
                    //Now enable
                    for (int index = 0; index < MainActivity.buttons.get_option_button_size(); index++)
                        MainActivity.buttons.get_option_button(index).get_Button().setEnabled(true);
                } else {
                    MainActivity.buttons.get_option_button(0).get_Button().setEnabled(false);
                    MainActivity.buttons.get_option_button(0).get_Button().setEnabled(false);
                    //Now disable
                    for (int index = 0; index < MainActivity.buttons.get_option_button_size(); index++) {
                        MainActivity.buttons.get_option_button(index).get_Button().setEnabled(false);
                    }
                }
            } catch (Exception e) {
                // Any failure while reaching the buttons is logged rather than thrown, so a bad
                // tick does not stop the timer.
                Log.e(TAG, "                           Handle_Buttons_enable exception: " + e.toString());
            }
        }
    }

    //==============================================================================================
    // Error label management
    //
    // used ErrorStatusActive variables:
    //		ErrorStatusActive_None
    //		ErrorStatusActive_NotConnected
    //		ErrorStatusActive_Error
    //		ErrorStatusActive_FirstControl
    //==============================================================================================
    void HandleErrorLabel(boolean ErrorLabel_sts_Enable, byte ErrorStatusLabel_sts_ErrorAct) {
        // Changes the label only on a change of either input. With enable true and a code that
        // matches no case, such as ErrorStatusActive_None, the previous text stays and is simply
        // made visible.
        if ((OldErrorLabel_sts_Show != ErrorLabel_sts_Enable) ||
                (OldErrorStatusLabel_sts_ErrorAct != ErrorStatusLabel_sts_ErrorAct)) {
            if (ErrorLabel_sts_Enable)             // Show error label
            {
                // Handle different cases
                if (ErrorStatusLabel_sts_ErrorAct == ErrorStatusActive_Error)  // Error from controller
                    infoTextView.setText(R.string.Leveling_Error);
                else if (ErrorStatusLabel_sts_ErrorAct == ErrorStatusActive_NotConnected)  // Not connected error
                    infoTextView.setText(R.string.NoActiveConnection);
                else if (ErrorStatusLabel_sts_ErrorAct == ErrorStatusActive_FirstControl)  // another platform control
                    infoTextView.setText(getResources().getString(R.string.ControlInUse));
                // Visibility is set after the text, so the label never appears briefly with stale
                // text from this branch.
                infoTextView.setVisibility(View.VISIBLE);
            } else            // remove error message
                infoTextView.setVisibility(View.GONE);
        }
        // Both values are stored on every call, whether or not the label was changed.
        OldErrorLabel_sts_Show = ErrorLabel_sts_Enable;
        OldErrorStatusLabel_sts_ErrorAct = ErrorStatusLabel_sts_ErrorAct;
    }


    //**********************************************************************************************
    // use a timer to handle status and send commands every 500 ms (first run after 100 ms)
    //**********************************************************************************************
    private void startTimer() {
        // The first tick runs after 100 ms and then every 500 ms. The flag is set only when a
        // connection exists, so a failed start can be retried later.
        if (!TimerRunning_flg) {
            if (MainActivity.DeviceConnected_flg) {
                TimerRunning_flg = true;
                if (optionButtonTimer == null) {
                    optionButtonTimer = new Timer();
                }
                optionButtonTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        HandleTimerTask();
                    }
                }, 100, 500);
            }
        }
    }

    public void stopTimer() {
        // The flag is cleared first, so a tick already running on the timer thread will not post
        // new work. A runnable already posted to the UI thread still runs.
        TimerRunning_flg = false;
        if (optionButtonTimer != null) {
            optionButtonTimer.cancel();
            optionButtonTimer.purge();
            // Nulled so the next startTimer creates a fresh Timer instead of reusing the cancelled
            // one.
            optionButtonTimer = null;
        }
    }

    /**
     * Runs on the timer's background thread; all view and shared-state work is posted to the UI
     * thread.
     */
    public void HandleTimerTask() {
        if (TimerRunning_flg) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Bit 2 (value 4) of these display flags counts as a controller error below.
                    short ErrorStatus_Display_flgs = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_2.getValue()).get_variable(MainActivity.SystemStatus_2.IO_Module_ErrorStatus_Display_flgs.getValue()).shortValue;
                    /*
                     * navigate through different errors
                     */
                    if (!MainActivity.DeviceConnected_flg) {
                        // Checks run in priority order and the first match wins: not connected,
                        // another control active, receive error, then display flag bit 2. For
                        // example, flags 6 give 6 & 4 = 4, which is greater than 0, so the Error
                        // message is shown.
                        Handle_Buttons_enable(false, MainActivity.HandBrake_flg); // Disable buttons
                        HandleErrorLabel(true, ErrorStatusActive_NotConnected);	        // Show the error message
                    } else if (MainActivity.BluetoothControlActief_flg) {
                        Handle_Buttons_enable(false, MainActivity.HandBrake_flg);          // Disable buttons
                        HandleErrorLabel(true, ErrorStatusActive_FirstControl);          // Show the error message
                    } else if (MainActivity.RxErrorStatus1_Active) {
                        Handle_Buttons_enable(false, MainActivity.HandBrake_flg); // Disable buttons
                        HandleErrorLabel(true, ErrorStatusActive_Error);	            // Show the error message
                    } else if ((ErrorStatus_Display_flgs & 4) > 0) {
                        Handle_Buttons_enable(false, MainActivity.HandBrake_flg); // Disable buttons
                        HandleErrorLabel(true, ErrorStatusActive_Error);	            // Show the error message
                    } else {
                        Handle_Buttons_enable(true, MainActivity.HandBrake_flg);  // Enable buttons
                        HandleErrorLabel(false, ErrorStatusActive_None);
                    }

                    int temp_voltage = MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_2.getValue()).get_variable(MainActivity.SystemStatus_2.A_IN_V_IN_Filter.getValue()).intValue;
                    if (OldVoltage != temp_voltage) {  // raw value / 80 + 0.5 V
                        OldVoltage = temp_voltage;
                        // Example: a raw reading of 1000 gives 1000 / 80.0 + 0.5 = 13.0, shown as
                        // "13.0 V" with a dot decimal separator whatever the device locale.
                        double Battery_voltage = OldVoltage / 80.0 + 0.5;
                        //Show battery voltage in option menu
                        if (VoltageMenuItem != null)
                            VoltageMenuItem.setTitle(String.format(Locale.US, "%.1f V", Battery_voltage));
                    }

                    // Frames are sent only once the configuration has been received. While a
                    // response is still awaited, no frame is built and the tick only increments
                    // Timer_value.
                    if (MainActivity.DeviceConnected_flg && MainActivity.ConfigReceived_flg) {
                        if (!MainActivity.waitForResponse) {
                            // Ready to send, so the wait count restarts. The ACK counter below
                            // stays within 32 to 127: 40 becomes 41, while 127 or any value under
                            // 32 becomes 32.
                            Timer_value = 0;
                            // Prepare send string - start with message number and ACK byte.
                            if ((MainActivity.Tx_COMMAND_ACK_Sendcounter < 127) && (MainActivity.Tx_COMMAND_ACK_Sendcounter >= 32))
                                MainActivity.Tx_COMMAND_ACK_Sendcounter++;
                            else
                                MainActivity.Tx_COMMAND_ACK_Sendcounter = 32;
                            // The message number alternates 34, 35, 34 on successive sends; any
                            // other prior value becomes 34.
                            if (MainActivity.Tx_COMMAND_MessageNR_toSend != 34)
                                MainActivity.Tx_COMMAND_MessageNR_toSend = 34;        // command message
                            else
                                MainActivity.Tx_COMMAND_MessageNR_toSend = 35;        // command message
                            //Fill the array with ASCII '0'
                            for (int i = 0; i < SendArray.length; i++)
                                SendArray[i] = 48;
                            // Frame layout: byte 0 is the message number, byte 1 the ACK counter,
                            // bytes 2 and 3 are CMD_Off as high and low ASCII characters, and
                            // bytes 4 to 19 stay as '0' from the fill.
                            SendArray[0] = MainActivity.Tx_COMMAND_MessageNR_toSend;
                            SendArray[1] = MainActivity.Tx_COMMAND_ACK_Sendcounter;

                            ///// Send stop high byte - ascii
                            SendArray[2] = Functions.ConvertToAscii(MainActivity.CMD_Off, Functions.MSB);
                            ///// Send stop low byte - ascii
                            SendArray[3] = Functions.ConvertToAscii(MainActivity.CMD_Off, Functions.LSB);

                            // Send message to unit
                            Functions.SendToModuleArray(SendArray);
                            // Builds a readable copy of the frame for the debug log by treating
                            // each byte as a character.
                            StringBuilder sb = new StringBuilder();
                            for (byte mbyte : SendArray) sb.append((char) mbyte);
                            Log.d(TAG, "HPC  SendToModuleArray   =" + sb);
                        }
                        // Counts ticks spent waiting for a response and stops at 9999999, so the
                        // int cannot overflow.
                        if (Timer_value < 9999999)
                            Timer_value++;
                    }
                }
            });
        }
    }

}
