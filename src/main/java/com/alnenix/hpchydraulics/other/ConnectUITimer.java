/*
 * Drives the connection screens after a Bluetooth device is chosen. A java.util.Timer fires every
 * connectTimerCycle_value ms, and each tick moves to the UI thread and advances a small state
 * machine held in connectUICounter. State 0 starts or restarts a ConnectConfigTimer. State 1 shows
 * either a progress dialog that follows ConnectConfigTimer.progressCounter or, when adding a
 * device, a connection-code dialog. State 2 picks and loads the home fragment, and state 3 asks
 * for a device name. Dialog buttons jump straight to a state (code accepted goes to 3, name
 * confirmed goes to 2) or abort through stopUIConnectTimer. Progress, completion and abort pass
 * through static fields of this class, ConnectConfigTimer and MainActivity.
 */
package com.alnenix.hpchydraulics.other;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnenix.hpchydraulics.R;
import com.alnenix.hpchydraulics.activity.MainActivity;
import com.alnenix.hpchydraulics.functions.Functions;

import java.util.Timer;
import java.util.TimerTask;

public class ConnectUITimer {

    private final String TAG = "ConnectUITimer";
    /**
     * Created on the first pass through state 0 and reused on later starts, where it is stopped
     * before being started again.
     */
    private ConnectConfigTimer connectConfigTimer = null;
    private Timer uiConnectTimer;
    /**
     * Tick period in milliseconds, passed as the period to Timer.schedule. The first tick comes
     * 200 ms after start, so at 42 ms there are about 24 ticks per second.
     */
    public static int connectTimerCycle_value = 42;
    /**
     * Current step of the state machine in HandleUIConnectTimer: 0 start config, 1 progress or
     * code entry, 2 load home fragment, 3 name entry. Any other value falls into the default case
     * and does nothing.
     */
    private int connectUICounter = 0;
    private int errorCode = 0;
    /**
     * Incremented on each start and after each accepted dialog. In this class it is only written
     * to the log.
     */
    private int retryConnectCounter = 0;
    private boolean mCreateBond = false;
    /**
     * Last value of ConnectConfigTimer.progressCounter already shown on the progress bar. It is
     * also checked after each tick to detect progress made without a live connection.
     */
    private int oldProgressCounter = 0;

    private ProgressBar progressBar;
    private ProgressDialog progressBarDialog;
    private AlertDialog descriptionDialog;
    private AlertDialog codeDialog;

   private MainActivity mainActivity;
    private String mMACaddressConnect;
    private Context mContext;

    /**
     * While this is true the process counts as active. Any tick that finds it false disconnects
     * the service and stops the timer.
     */
    public static boolean configProgressRunning = false;

    /**
     * Checked both on the timer thread and again inside the posted Runnable. A tick queued before
     * stopUIConnectTimer therefore does nothing when it finally runs.
     */
    private boolean ConnectUI_tmr_Running_flg = false;

    /**
     * Completion signal read in state 1. This class only resets it, at each start.
     */
    public static boolean configLoading_done = false;

    /**
     * Resets the state machine to 0 and clears the completion flag before scheduling, so a new
     * start never sees the previous run's result.
     */
    public void startUIConnectTimer(MainActivity mainActivity, String mMACaddressConnect, Context mContext, Boolean mCreateBond) {

        this.mainActivity = mainActivity;
        this.mMACaddressConnect = mMACaddressConnect;
        this.mContext = mContext;
        this.mCreateBond = mCreateBond;
        connectUICounter = 0;
        configLoading_done = false;
        MainActivity.bluetoothConnectionStatus = 0;

        // The Timer is created only when absent, because stopUIConnectTimer cancels it and sets it
        // to null. A cancelled Timer cannot take new tasks.
        if (uiConnectTimer == null) {
            uiConnectTimer = new Timer();
            Log.d(TAG, "     startUIConnectTimer()");
        }
        // Timer.schedule with a period runs with fixed delay: each run is timed from the end of
        // the previous one. HandleUIConnectTimer runs on the Timer's background thread.
        uiConnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                HandleUIConnectTimer();
            }
        }, 200L, connectTimerCycle_value);

        ConnectUI_tmr_Running_flg = true;

    }

    /**
     * Also clears MainActivity.addDeviceProcedure, so any later start begins in plain-connect mode
     * unless the caller sets it again.
     */
    public void stopUIConnectTimer() {
        MainActivity.addDeviceProcedure = false;
        ConnectUI_tmr_Running_flg = false;

        if (uiConnectTimer != null) {
            // cancel ends the timer thread, and purge drops the queued task. Setting the field to
            // null makes the next start build a fresh Timer.
            uiConnectTimer.cancel();
            uiConnectTimer.purge();
            uiConnectTimer = null;
            Log.d(TAG, "     stopUIConnectTimer()");
        }
        if(progressBarDialog != null){
            progressBarDialog.dismiss();
            progressBarDialog = null;
        }
    }

    /**
     * Dialogs and fragments may only be touched on the main thread, so the whole step is posted
     * with runOnUiThread.
     */
    public void HandleUIConnectTimer() {

        if (ConnectUI_tmr_Running_flg) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(ConnectUI_tmr_Running_flg) {
                        // Until the Bluetooth service exists the tick returns early, leaving the
                        // state unchanged so it is retried on the next tick.
                        if (MainActivity.mService == null) {
                            return;
                        }

                        switch (connectUICounter) {
                            // The same errorCode field is passed to each start and later compared
                            // with 1025 in state 1.
                            case 0:
                                configProgressRunning = true;
                                if (connectConfigTimer == null) {
                                    connectConfigTimer = new ConnectConfigTimer(mContext);
                                    connectConfigTimer.startConnectTimer(mMACaddressConnect, mCreateBond, errorCode);
                                } else {
                                    connectConfigTimer.stopConnectTimer();
                                    connectConfigTimer.startConnectTimer(mMACaddressConnect, mCreateBond, errorCode);
                                }
                                retryConnectCounter = retryConnectCounter + 1;

                                connectUICounter = connectUICounter + 1;

                                // Both counters are zeroed together, so the comparison in state 1
                                // starts with the bar at 0.
                                oldProgressCounter = 0;
                                ConnectConfigTimer.progressCounter = 0;
                                break;

                            case 1:
                                // Add-device mode: the user must type the connection code reported
                                // by the device before naming it.
                                if (MainActivity.addDeviceProcedure) {//only execution when add device selected
                                    if (codeDialog == null) {//Enter connection code
                                        displayCodeDialog();
                                    } else {//Enable ok button only once a connection code is available
                                        // The OK button stays disabled while the device's
                                        // Connectcode variable is still 0, meaning no code has
                                        // arrived yet. It is re-evaluated on every tick.
                                        if (MainActivity.bluetoothdata.get_module(MainActivity.Module.ConnectData.getValue()).
                                                get_variable(MainActivity.ConnectData.Connectcode.getValue()).intValue != 0) {
                                            codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                        } else {
                                            codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                        }
                                    }
                                } else {
                                    if (progressBarDialog == null) {
                                        displayProgress();
                                    }
                                    // The bar grows by at most one step per tick, however far the
                                    // counter jumped. For example, if progressCounter goes from 0
                                    // to 3, the bar gains 1 and oldProgressCounter becomes 3.
                                    if (oldProgressCounter < ConnectConfigTimer.progressCounter) {
                                        oldProgressCounter = ConnectConfigTimer.progressCounter;
                                        progressBarDialog.incrementProgressBy(1);
                                    }
                                }

                                // Error code 1025 ends the config procedure. The check after the
                                // switch then disconnects and stops the timer on this same tick.
                                if (errorCode == 1025){
                                    configProgressRunning = false;
                                }
                                
                                // In this branch addDeviceProcedure is false, so displayProgress
                                // has already run on this or an earlier tick and progressBarDialog
                                // is non-null.
                                if (configLoading_done && MainActivity.addDeviceProcedure == false) {
                                    Log.d(TAG, "config loaded!");
                                    progressBarDialog.dismiss();
                                    connectUICounter = connectUICounter + 1;
                                } else if (!configProgressRunning) {//Config procedure no longer running: close progress and stop
                                    if (progressBarDialog != null) {
                                        progressBarDialog.dismiss();
                                        progressBarDialog  = null;
                                    }
                                    Log.d(TAG, " retryConnectCounter: " + retryConnectCounter + " errorCode: " + errorCode +
                                            " bluetoothConnectionStatus: " + MainActivity.bluetoothConnectionStatus);
                                    stopUIConnectTimer();
                                }
                                break;

                            case 2:
                                // Slides-only devices open the options page (index 1). All others
                                // open the levelling page (index 0).
                                if (MainActivity.Slides_Only) {
                                    MainActivity.navItemIndex = 1;
                                    MainActivity.CURRENT_TAG = MainActivity.TAG_OPTIONS;
                                } else {
                                    MainActivity.navItemIndex = 0;
                                    MainActivity.CURRENT_TAG = "levelling";
                                }

                                if (!MainActivity.addDeviceProcedure) {
                                    if (progressBarDialog != null) {
                                        progressBarDialog.dismiss();
                                        progressBarDialog  = null;
                                    }
                                }
                                // stopUIConnectTimer runs after the fragment is loaded, so no
                                // further ticks happen. configProgressRunning stays true, so the
                                // check below does not disconnect.
                                mainActivity.loadHomeFragment();
                                stopUIConnectTimer();
                                connectUICounter = connectUICounter + 1;
                                break;

                            // Reached only when the code dialog sets connectUICounter to 3. Normal
                            // ticks never step from 2 to 3, because state 2 stops the timer.
                            case 3: //Enter device name
                                // Because the dialog is stored in descriptionDialog, later ticks
                                // in this state do not open it again.
                                if (descriptionDialog == null) {
                                    displayDescriptionDialog();
                                }
                                break;

                            default:
                                break;
                        }
                        // Runs after every state. Any path that cleared configProgressRunning (a
                        // cancel button, error 1025) ends here with a disconnect.
                        if (configProgressRunning == false) {
                            Log.e(TAG, "configProgressRunning = false");
                            MainActivity.mService.disconnect();
                            stopUIConnectTimer();
                        }
                        // Once at least three progress steps were seen, losing the connection
                        // stops the timer without an explicit disconnect. oldProgressCounter only
                        // moves in plain-connect mode.
                        if (oldProgressCounter >= 3 && MainActivity.DeviceConnected_flg == false)//Progress made but device not connected
                        {
                            stopUIConnectTimer();
                        }
                    }
                }
            });
        }
    }

    /**
     * Not cancelable by back press or an outside touch, so the negative button is the only way to
     * abort from this dialog.
     */
    private void displayProgress(){

                progressBarDialog = new ProgressDialog(mContext);
                progressBarDialog.setTitle(R.string.progressDialog_cofiguration_title);
                progressBarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressBarDialog.setCancelable(false);
                progressBarDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getResources().getText(R.string.progressDialog_cofiguration_btn_neg),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // wantedDisconnect is raised only while a link is up, before
                                // disconnect is called.
                                if (MainActivity.DeviceConnected_flg)
                                    MainActivity.wantedDisconnect = true;
                                MainActivity.mService.disconnect();
                                MainActivity.loadConfig = false;
                                configProgressRunning = false;
                                stopUIConnectTimer();
                            }
                        });
                progressBarDialog.setProgress(0);
                // A full bar means 30 progress steps, at one step per tick that saw
                // progressCounter rise.
                progressBarDialog.setMax(30);
                progressBarDialog.getMax();
                progressBarDialog.show();
                progressBarDialog.setTitle(R.string.progressDialog_cofiguration_title);
    }
    
    /**
     * Builds and shows the connection-code dialog and stores it in codeDialog before showing it.
     * State 1 sees it as non-null on the next tick and only toggles its OK button.
     */
    private void displayCodeDialog(){
        LayoutInflater li = LayoutInflater.from(mContext);
        final View dialogView = li.inflate(R.layout.connection_code_layout, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(dialogView);
        TextView info = dialogView.findViewById(R.id.ConnectionCode_text_info);
        final EditText Connectioncode = dialogView.findViewById(R.id.ConnectionCode);

        //show text
        info.setText(R.string.DeviceLearnFragment_ConnectionCode_text);
        builder.setCancelable(false);
        builder.setTitle(R.string.DeviceLearnFragment_ConnectionCode_Title);
        builder.setPositiveButton(R.string.DeviceLearnFragment_ConnectionCode_PosBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The expected code is built by converting the stored int with
                // Functions.IntegerToByteArray and turning each byte into one char. The text
                // entered must match that string exactly, with no trimming.
                byte[] tmp = Functions.IntegerToByteArray(MainActivity.bluetoothdata.get_module(MainActivity.Module.ConnectData.getValue()).
                        get_variable(MainActivity.ConnectData.Connectcode.getValue()).intValue);
                StringBuilder stringBuilder = new StringBuilder();
                for (byte tmp_byte : tmp) {stringBuilder.append((char) tmp_byte);}
                Log.i(TAG,"connectionCode: " + stringBuilder);

                String checkCode = Connectioncode.getText().toString();
                if (stringBuilder.toString().equals(checkCode)){//OK entered code is correct
                    codeDialog.dismiss();
                    codeDialog = null;
                    retryConnectCounter = retryConnectCounter + 1;
                    // Skips state 2 and goes straight to name entry. Progress is reset so the
                    // check on oldProgressCounter after the switch starts again.
                    connectUICounter = 3;
                    oldProgressCounter = 0;
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(R.string.DeviceLearnFragment_ConnectionCodeIsWrong_Message);
                    builder.setTitle(R.string.DeviceLearnFragment_ConnectionCodeIsWrong_Title);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.DeviceLearnFragment_ConnectionCodeIsWrong_PosBtn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Functions.hideKeyboard(mainActivity);
                            dialog.cancel();
                            if (MainActivity.DeviceConnected_flg)
                            {
                                MainActivity.wantedDisconnect = true;
                            }
                            MainActivity.mService.disconnect();
                            codeDialog.dismiss();
                        }
                    });
                    // codeDialog now refers to the wrong-code dialog. Later ticks of state 1
                    // toggle that dialog's OK button, and it is the dialog dismissed in the
                    // handler above.
                    codeDialog = builder.show();
                }
            }
        });
        // Aborts the whole procedure. configProgressRunning is set to false as well as stopping
        // the timer, so the shared flag also reports the abort.
        builder.setNegativeButton(R.string.DeviceLearnFragment_ConnectionCode_NegBtn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (MainActivity.DeviceConnected_flg)
                {
                    MainActivity.wantedDisconnect = true;
                }
                MainActivity.mService.disconnect();
                codeDialog.dismiss();
                MainActivity.loadConfig = false;
                configProgressRunning = false;
                stopUIConnectTimer();
                Functions.hideKeyboard(mainActivity);
            }
        });

        //Make alertDialog and show screen
        AlertDialog alertDialog = builder.create();
        codeDialog = alertDialog;
        codeDialog.show();
    }

    /**
     * Asks for a name for the new device. OK stays disabled while the field is empty, and
     * confirming leads to state 2 through a second confirmation dialog.
     */
    private void displayDescriptionDialog(){
        LayoutInflater li = LayoutInflater.from(mContext);
        final View dialogView = li.inflate(R.layout.input_dialog, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(dialogView);
        final TextView title = dialogView.findViewById(R.id.titleView);
        final TextView text = dialogView.findViewById(R.id.textView);
        final EditText edittext = dialogView.findViewById(R.id.edittext);

        //show text
        title.setText(R.string.DeviceLearnFragment_GiveName_Title);
        text.setText(R.string.DeviceLearnFragment_GiveName_Message);
        builder.setCancelable(false)
                .setPositiveButton(R.string.DeviceLearnFragment_GiveName_PosBtn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The saved address comes from MainActivity.connectReceiverMACaddress, not
                        // from the address passed to startUIConnectTimer.
                        MainActivity.ConnectedDeviceAddress = MainActivity.connectReceiverMACaddress;
                        MainActivity.connectReceiverDeviceDescription = edittext.getText().toString();
                        MainActivity.ConnectedDeviceName = edittext.getText().toString();
                        // Add receiver to list if it is to be saved
                        if (MainActivity.saveToXML) {
                            MainActivity.receivers.addReceiver(MainActivity.ConnectedDeviceName, MainActivity.ConnectedDeviceAddress, ConnectUITimer.this.mContext);
                            MainActivity.saveToXML = false;
                        }

                        Functions.hideKeyboard(mainActivity);
                        //Show confirmation dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage(R.string.DeviceLearnFragment_ConnectionCodeOK_Message);
                        builder.setTitle(R.string.DeviceLearnFragment_ConnectionCodeOK_Title);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.DeviceLearnFragment_ConnectionCodeOK_PosBtn, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // descriptionDialog was reassigned to this confirmation dialog, so
                                // this dismisses the confirmation dialog and clears the field for
                                // the next run.
                                descriptionDialog.dismiss();
                                descriptionDialog = null;
                                retryConnectCounter = retryConnectCounter + 1;
                                // Going back to state 2 makes the next tick load the home fragment
                                // and stop the timer.
                                connectUICounter = 2;
                                oldProgressCounter = 0;
                            }
                        });
                        // builder.show() creates and shows the dialog in one call and returns it.
                        descriptionDialog = builder.show();
                    }
                })
                .setNegativeButton(R.string.DeviceLearnFragment_GiveName_NegBtn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (MainActivity.DeviceConnected_flg)
                        {
                            MainActivity.wantedDisconnect = true;
                        }
                        MainActivity.mService.disconnect();
                        descriptionDialog.dismiss();
                        MainActivity.loadConfig = false;
                        configProgressRunning = false;
                        stopUIConnectTimer();
                        Functions.hideKeyboard(mainActivity);
                        dialog.cancel();
                    }
                });

        //Make alertDialog and show screen
        AlertDialog alertDialog = builder.create();
        descriptionDialog = alertDialog;
        descriptionDialog.show();
        // AlertDialog.getButton returns a button only after the dialog has been shown, so the
        // disable must come after show().
        descriptionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        edittext.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit: the OK button is enabled only while the field holds at least
                // one character.
                if (TextUtils.isEmpty(s)) {
                    descriptionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    descriptionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }
}
