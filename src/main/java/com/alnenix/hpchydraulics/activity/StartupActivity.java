/*
 * Runs the app's launch screen: it checks Bluetooth LE support, Bluetooth power and the needed
 * permissions, then shows a disclaimer and decides which MainActivity screen to open. onResume
 * walks an ordered chain of checks and performs at most one step per call; the dialog, prompt or
 * enable request it raises returns to onResume, which moves on to the next check. Once the
 * disclaimer is accepted or suppressed, a BLE scan starts and a 100 ms Timer ticks on the UI
 * thread. Each tick compares the saved receivers with the scan results collected through the
 * itemAddedToList callback. State is shared through static fields on MainActivity: the Bluetooth
 * adapter, the scanning adapter, the scan result list, the callback target and the receivers
 * store.
 */
package com.alnenix.hpchydraulics.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alnenix.hpchydraulics.R;
import com.alnenix.hpchydraulics.bluetoothscan.BluetoothLEScanAdapter;
import com.alnenix.hpchydraulics.bluetoothscan.BluetoothScanItemFound;
import com.alnenix.hpchydraulics.functions.Functions;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements BluetoothScanItemFound so the scanning adapter's callbacks reach this activity.
 * onResume registers it as MainActivity.bluetoothScanItemFound and onPause clears it, so results
 * only land here while the activity is in the foreground.
 */
public class StartupActivity extends Activity implements BluetoothScanItemFound {
    public static final String TAG = "StartupActivity";

	/**
	 * Popup text sizes in dp, computed in onCreate. They are public static, so they keep the
	 * values from the last onCreate after this activity has finished.
	 */
	public static float Message_ButtonsTextSize;
	public static float Message_TitleTextSize;
	public static float Message_MessageTextSize;

	/**
	 * Time in milliseconds after which BluetoothScanEnable's delayed runnable stops the scan.
	 */
	private static final long SCAN_PERIOD = 5000;

    /**
     * Created on demand in startTimer, then cancelled and set to null in stoptimertask. A
     * cancelled java.util.Timer cannot accept new tasks, so the next start needs a fresh instance.
     */
    private Timer Mytimer;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, which is
     * the main thread. The delayed stopScanning call therefore runs there.
     */
    private final Handler mHandler = new Handler();

    /**
     * Routing stage. startTimer sets it to 2, and each tick only makes a routing decision while it
     * equals 2.
     */
    private int SendCount = 0;
    /**
     * Number of 100 ms ticks since startTimer or the last Increment_SendCount. For example, 20
     * ticks is about 2 s and 51 ticks about 5.1 s. The value is capped at 999999.
     */
    private int SendCount_tmr = 0;

    /**
     * Sent to MainActivity as the "DeviceCounter" extra on the timeout route.
     */
    private int FoundDeviceCounter = 0;

    /**
     * These static 24-slot arrays belong to the class, not to one instance, so their contents
     * outlive any single activity. The two found-device arrays are passed as extras on the timeout
     * route.
     */
    private static String[] sFoundDeviceAddressArray = new String[24];
    private static String[] sFoundDeviceNameArray = new String[24];
    private static String[] sXMLdeviceAddressArray = new String[24];
    private static String[] sXMLdeviceDescriptionArray = new String[24];
    private static int sXMLAantalDevices = 0;

    private static final int GPS_SETTINGS = 7;

    /**
     * Set only inside askForPermission, when a permission is missing.
     */
    boolean permissionPresenting = false;
    /**
     * Loaded from the shared setting in createDisclaimer. Once it is true, onResume no longer
     * calls createDisclaimer, so the timer is not started a second time.
     */
    private boolean disclaimerDontShow = false;
    /**
     * Set when the user cancels the Bluetooth enable request. onResume then skips that request and
     * goes on to the permission checks with Bluetooth still off.
     */
    private boolean bluetoothEnableChecked = false;

    private AlertDialog DisclaimerDialog;
    /**
     * Non-null once the disclaimer dialog has been built. onResume and the permission callbacks
     * test it so that only one disclaimer is created.
     */
    private androidx.appcompat.app.AlertDialog.Builder disclaimerDialog;
    private CheckBox CheckboxAccepted;

    @Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	    // Installs ExceptionHandler as the default uncaught-exception handler for every thread in
	    // the process, including the Timer thread.
	    Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

	    // Each onCreate starts a fresh, empty result list. itemAddedToList appends to it and the
	    // timer ticks read it.
	    MainActivity.bluetoothScanResultList = new ArrayList<>();

		// The scanning adapter is static, so it is built once and reused by later activities.
		if (MainActivity.mScanningAdapter == null) {
			// init BluetoothAdapter for scan on first Activity
			MainActivity.mScanningAdapter = new BluetoothLEScanAdapter(this);
		}
	    setContentView(R.layout.splash_screen);
		Log.d(TAG, "onCreate()");

		// getDefaultAdapter returns null on hardware without Bluetooth. Calling finish() inside
		// onCreate skips onStart and onResume, and the return skips the rest of the setup.
		MainActivity.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if(MainActivity.mBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

        //Reset the stored device addresses
		for(int i = 0; i < sXMLdeviceAddressArray.length - 1; i++)
			sXMLdeviceAddressArray[i] = "0";

		// getDimension returns pixels, and dividing by density gives dp. For example, a 16dp
		// dimension at density 2.0 is 32 px, and 32 / 2.0 = 16.
		float density = getResources().getDisplayMetrics().density;

		Message_ButtonsTextSize = getResources().getDimension(R.dimen.Msg_PopupButtonsTextSize);
		Message_MessageTextSize = getResources().getDimension(R.dimen.Msg_PopupMessageTextSize);
		Message_TitleTextSize = getResources().getDimension(R.dimen.Msg_PopupTitleTextSize);

		Message_ButtonsTextSize = Message_ButtonsTextSize/density;
		Message_MessageTextSize = Message_MessageTextSize/density;
		Message_TitleTextSize = Message_TitleTextSize/density;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart()");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop()");
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause()");
		super.onPause();
        // Clearing the callback target stops scan results from being added to the list through
        // this activity while it is paused.
        MainActivity.bluetoothScanItemFound = null;
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
    @Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");

		MainActivity.bluetoothScanItemFound = this;

		if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			// Without BLE support the only way out is OK, which finishes this activity and every
			// activity below it in the task.
			androidx.appcompat.app.AlertDialog bleNotSupportedDialog = new androidx.appcompat.app.AlertDialog.Builder(this)
					.setMessage("")
					.setTitle("The Bluetooth type of this device is not supported.")
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Log.d(TAG, "                            Bluetooth versie niet OK");
							finish();
							finishAffinity();
						}
					}).create();
			bleNotSupportedDialog.show();
		} else if (!MainActivity.mBluetoothAdapter.isEnabled() && !bluetoothEnableChecked) {
			Intent mBluetoothEnableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(mBluetoothEnableIntent, MainActivity.REQUEST_ENABLE_BT);
		}else if ( !(ContextCompat.checkSelfPermission(StartupActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)) {
			// Depending on PermissionUtils.neverAskAgainSelected, this either shows a dialog
			// offering the app settings page or asks for the permission. A prompt's answer arrives
			// in onRequestPermissionsResult.
			if (PermissionUtils.neverAskAgainSelected(this, Manifest.permission.ACCESS_FINE_LOCATION)){
				displayNeverAskAgainDialog();
			} else {
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},MainActivity.REQUEST_ACCESS_FINE_LOCATION_PERMISSION);
			}
		}else if(!(ContextCompat.checkSelfPermission(StartupActivity.this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)){
			if (PermissionUtils.neverAskAgainSelected(this, Manifest.permission.BLUETOOTH_SCAN)){
				displayNeverAskAgainNearbyDevicesDialog();
			} else {
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.BLUETOOTH_SCAN}, MainActivity.REQUEST_BLUETOOTH_SCAN_PERMISSION);
			}
		}else if(!(ContextCompat.checkSelfPermission(StartupActivity.this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)){
			if (PermissionUtils.neverAskAgainSelected(this, Manifest.permission.BLUETOOTH_CONNECT)){
				displayNeverAskAgainNearbyDevicesDialog();
			} else {
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.BLUETOOTH_CONNECT}, MainActivity.REQUEST_CONNECT_PERMISSION);
			}
		} else if (disclaimerDialog == null && !disclaimerDontShow) {
			createDisclaimer();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode != MainActivity.REQUEST_ENABLE_BT) return;
		if(resultCode == RESULT_OK) {
			//Continue. nothing to do.
		} else if(resultCode == RESULT_CANCELED) {
			//User declined enabling Bluetooth; don't ask again
			bluetoothEnableChecked = true;
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "HPC                            onDestroy()");
		super.onDestroy();
		// Stops the timer so no further ticks are queued once the activity is destroyed.
		stoptimertask();
	}

    /**
     * Read on the UI thread at the start of each tick. When it is false, the tick only calls
     * stoptimertask, which does nothing if Mytimer is already null.
     */
    boolean TimerRunning_flg = false;

	/**
	 * Sets up routing before the first tick: the stage goes to 2, the tick count resets, and the
	 * receivers are loaded from storage. The task is scheduled with a 5 ms delay and then repeats
	 * every 100 ms.
	 */
	private void startTimer() {

        SendCount = 2;
        SendCount_tmr = 0;

	    MainActivity.receivers.getAllReceivers(this);

		//set a new Timer
		if(Mytimer == null) {
            Mytimer = new Timer();
            Log.d(TAG, "startTimer()");
        }

		Mytimer.schedule(new TimerTask() {
			@Override
			public void run() {
				HandleTimerTask();
			}
		}, 5, 100);

        TimerRunning_flg = true;
	}

	/**
	 * Clearing the flag first makes any tick already queued on the UI thread skip the routing
	 * logic. Nulling Mytimer lets startTimer build a new Timer.
	 */
	public void stoptimertask() {
        TimerRunning_flg = false;

		//stop the timer, if it's not already null
		if (Mytimer != null) {
			Mytimer.cancel();
			Mytimer.purge();
			Mytimer = null;
		}
	}

    /**
     * Moving SendCount past 2 stops all routing decisions and restarts the tick count.
     */
    public void Increment_SendCount() {
        SendCount_tmr = 0;
        SendCount++;
    }

	/**
	 * Runs on the Timer's background thread and posts the real work to the UI thread. That work
	 * touches the shared result list, shows dialogs and starts activities.
	 */
	public void HandleTimerTask() {
		runOnUiThread(new Runnable() {
			@RequiresApi(api = Build.VERSION_CODES.KITKAT)
			@Override
			public void run() {
                if (TimerRunning_flg) {
                    // The cap keeps the counter from overflowing an int on very long runs.
                    if (SendCount_tmr < 999999) SendCount_tmr++;

                    Log.d(TAG, "HPC                 SendCount = " + SendCount + "           SendCount_tmr = " + SendCount_tmr);

                    if (SendCount == 2) {

                        // No saved receivers after 20 ticks (about 2 s). The timer is stopped
                        // before the dialog is built so that only one dialog appears. Its button
                        // opens MainActivity with the two extras that lead to adding a device.
                        if(MainActivity.receivers.getReceiverCount() == 0 && SendCount_tmr >= 20) {

                            stoptimertask();
                            String FirstTimeDisclaimer_msg = getResources().getString(R.string.StartupActivity_FirstTimeMessage) + "\n\n" + getResources().getString(R.string.StartupActivity_FirstTimeMessage_1);

                            AlertDialog.Builder FirstTImeDisclaimer = new AlertBuilder(StartupActivity.this);
                            FirstTImeDisclaimer.setTitle(R.string.StartupActivity_FirstTimeTitle);

                            FirstTImeDisclaimer.setMessage(FirstTimeDisclaimer_msg);
                            FirstTImeDisclaimer.setCancelable(false);

                            FirstTImeDisclaimer.setPositiveButton(R.string.StartupActivity_FirstTime_PosBtn, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Log.d(TAG, "First Time melding 2 ");
                                    Log.d(TAG, "CASE 2:  saved receivers: = " + MainActivity.receivers.getReceiverCount());

                                    Intent goToAddActivityIntent = new Intent(StartupActivity.this, MainActivity.class);
                                    goToAddActivityIntent.putExtra("GoToDeviceLearnManager", true);
                                    goToAddActivityIntent.putExtra("GoToAddActivity", true);

                                    goToAddActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                                    startActivity(goToAddActivityIntent);
                                    overridePendingTransition(0, 0);
                                    finish();
                                }
                            });

                            AlertDialog FirstTImeDisclaimer_dialog = FirstTImeDisclaimer.create();
                            FirstTImeDisclaimer_dialog.show();
                        }
                        else if(MainActivity.receivers.getReceiverCount() == 1 &&
                            MainActivity.bluetoothScanResultList.size() == 1 &&
                            MainActivity.bluetoothScanResultList.get(0).getDevice().getAddress().equals(MainActivity.receivers.getReceiver(0).getDeviceAddress())) {

                            Log.d(TAG, "CASE 2:  XMLAantalDevices = 1 FoundDeviceCounter = 1  SendCount_tmr = " + SendCount_tmr + "   Device MAC = " + sFoundDeviceAddressArray[0]);

                            Log.d(TAG, "receivers: " + MainActivity.receivers.getReceiverCount() + " bluetoothScanResults: " + MainActivity.bluetoothScanResultList.size() + " receiver address: " + MainActivity.receivers.getReceiver(0).getDeviceAddress() + " bluetoothScan address: " + MainActivity.bluetoothScanResultList.get(0).getDevice().getAddress());

                            stoptimertask();

                            Intent i = new Intent(getApplicationContext(), MainActivity.class);

                            i.putExtra("connectMACaddress", MainActivity.bluetoothScanResultList.get(0).getDevice().getAddress());

                            startActivity(i);
                            overridePendingTransition(0,0);
                            finish();

                        }
                        else if(MainActivity.receivers.getReceiverCount() == 1 && MainActivity.bluetoothScanResultList.size() > 1 && SendCount_tmr >= 20) {

                            boolean found = false;

                            for (ScanResult bluetoothScanResult : MainActivity.bluetoothScanResultList) {

                                if(bluetoothScanResult.getDevice().getAddress().equals(MainActivity.receivers.getReceiver(0).getDeviceAddress())) {
                                    found = true;
                                    Log.d(TAG, "saved address: " + MainActivity.receivers.getReceiver(0).getDeviceAddress());
                                    Log.d(TAG, "bluetooth scan address: " + bluetoothScanResult.getDevice().getAddress());
                                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                    i.putExtra("connectMACaddress", bluetoothScanResult.getDevice().getAddress());

                                    startActivity(i);
                                    finish();
                                }
                            }

                            if(!found) {
                                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                i.putExtra("GoToDeviceManager", true);
                                startActivity(i);
                                finish();
                            }

                            stoptimertask();

                        } else if(MainActivity.receivers.getReceiverCount() > 1) {
                            Intent i = new Intent(getApplicationContext(), MainActivity.class);
                            i.putExtra("GoToDeviceManager", true);
                            startActivity(i);

                            stoptimertask();

                            finish();
                        }
                        else {
                            if ((SendCount_tmr > 50) || (MainActivity.receivers.getReceiverCount() > 1 && MainActivity.receivers.getReceiverCount() == MainActivity.bluetoothScanResultList.size() && SendCount_tmr > 20)) {
                                Log.d(TAG, "HPC              CASE 2:  XMLAantalDevices = " + sXMLAantalDevices + "   SendCount_tmr = " + SendCount_tmr);
                                // Stops the scan if the delayed 5000 ms stop has not already done
                                // so.
                                if (BluetoothLEScanAdapter.mScanning == true) BluetoothScanEnable(false);

                                stoptimertask();

                                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                i.putExtra("GoToDeviceManager", true);
                                i.putExtra("deviceAddressArray", sFoundDeviceAddressArray);
                                i.putExtra("deviceNameArray", sFoundDeviceNameArray);
                                i.putExtra("DeviceCounter", FoundDeviceCounter);
                                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(i);
                                overridePendingTransition(0, 0);
                                finish();
                            }
                        }
                    }
                } else {
				    stoptimertask();
                }
			}
		});
	}

    /**
     * Does nothing at all while Bluetooth is off. Enabling clears the old results, schedules the
     * stop after SCAN_PERIOD and starts a scan filtered by the single MELODY_SERVICE_UUID.
     * BluetoothLEScanAdapter.mScanning is set by both branches and read by createDisclaimer and
     * the timeout route.
     */
    private void BluetoothScanEnable(boolean enabled) {

        if (MainActivity.mBluetoothAdapter.isEnabled()) {
            if (enabled) {
                // Stops scanning after a pre-defined scan period.
                MainActivity.bluetoothScanResultList.clear();
                // The stop is posted before the scan starts. Each call with true posts its own
                // delayed stop.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothLEScanAdapter.mScanning = false;
                        MainActivity.mScanningAdapter.stopScanning();

                    }
                }, SCAN_PERIOD);
                BluetoothLEScanAdapter.mScanning = true;
                String[] uuids = new String[1];
                uuids[0] = UartService.MELODY_SERVICE_UUID.toString();
                MainActivity.mScanningAdapter.startScanning(uuids);

            } else {
                BluetoothLEScanAdapter.mScanning = false;
                MainActivity.mScanningAdapter.stopScanning();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void itemAddedToList(ScanResult result) {
        ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
        byte[] byte_array = Objects.requireNonNull(result.getDevice().getName()).getBytes();

        // Only devices whose name starts with "HPC" are listed
        if( (byte_array.length >= 3) && (byte_array[0] == 0x48) && (byte_array[1] == 0x50) && (byte_array[2] == 0x43)) {
            MainActivity.bluetoothScanResultList.add(result);
            Log.d(TAG, "itemAddedToList");
        }
    }

    @Override
    public void removeItemFromList(ScanResult result) {
        MainActivity.bluetoothScanResultList.remove(result);
        Log.d(TAG, "removeItemFromList");
    }

    /**
     * The scan starts before the disclaimer appears, so devices are collected while the user reads
     * it. If the saved setting suppresses the disclaimer, control goes straight to
     * disclaimerAccepted and the timer.
     */
    private void createDisclaimer() {
        if (!BluetoothLEScanAdapter.mScanning) {
            BluetoothScanEnable(true);
        }
        // The setting is stored as a string with "false" as the default. Boolean.parseBoolean
        // gives true only for "true", ignoring case.
        String dont_showDisclaimer = Functions.readSharedSetting(this, MainActivity.PREF_USER_DISCLAIMER_DONT_SHOW, "false");
        disclaimerDontShow = Boolean.parseBoolean(dont_showDisclaimer);
        if (disclaimerDontShow) {
            disclaimerAccepted();
        } else {
            View disclaimer_view = LayoutInflater.from(this).inflate(R.layout.alertdialog_disclaimer, null);

            // Assigning the builder here marks the disclaimer as created for onResume and the
            // permission callbacks.
            disclaimerDialog = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogCustom);
            TextView disclaimer_title_textview = disclaimer_view.findViewById(R.id.alert_disclaimer_title);
            TextView disclaimer_message_textview = disclaimer_view.findViewById(R.id.alert_disclaimer_message);
            CheckBox dontShow_checkbox = disclaimer_view.findViewById(R.id.checkBox_dont_show);

            disclaimerDialog.setView(disclaimer_view);
            disclaimer_title_textview.setText(R.string.disclaimer_title);
            disclaimer_message_textview.setText(R.string.disclaimer_text);
            disclaimerDialog.setCancelable(false);
            disclaimerDialog.setPositiveButton(R.string.disclaimer_positiveBtn, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    disclaimerAccepted();
                    dialog.cancel();
                    dialog.dismiss();
                    // The "don't show" choice is saved only when the user accepts with the box
                    // checked. Declining finishes the activity without saving anything and without
                    // starting the timer.
                    if (dontShow_checkbox.isChecked()) {
                        Functions.saveSharedSetting(StartupActivity.this, MainActivity.PREF_USER_DISCLAIMER_DONT_SHOW, "true");
                    }
                }
            });
            disclaimerDialog.setNegativeButton(R.string.disclaimer_negativeBtn, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            if (!disclaimerDontShow) {
                dontShow_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Checking the box asks for confirmation; the negative button unchecks it
                        // again. Unchecking fires the listener with isChecked false and shows nothing.
                        if (isChecked) {
                            androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(StartupActivity.this).create();
                            alertDialog.setTitle(StartupActivity.this.getString(R.string.disclaimer_not_show_again_title));
                            alertDialog.setMessage(StartupActivity.this.getString(R.string.disclaimer_not_show_again_message));
                            alertDialog.setButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE, StartupActivity.this.getString(R.string.disclaimer_not_show_again_btn_neg), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dontShow_checkbox.setChecked(false);
                                    alertDialog.dismiss();
                                }
                            });
                            alertDialog.setButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE, StartupActivity.this.getString(R.string.disclaimer_not_show_again_btn_pos), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dontShow_checkbox.setChecked(true);
                                    alertDialog.dismiss();
                                }
                            });
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                        }
                    }
                });
            } else {
                dontShow_checkbox.setVisibility(View.GONE);
            }
            disclaimerDialog.show();
        }
    }

    /**
     * Starts the routing timer. Both the accept button and the suppressed-disclaimer case in
     * createDisclaimer come through here.
     */
    private void disclaimerAccepted() {
        startTimer();
    }

    /**
     * When the permission is missing, both branches issue the same request, and the answer arrives
     * in onRequestPermissionsResult. When it is already granted, a short toast names the
     * permission.
     */
    private void askForPermission(String permission, Integer requestCode) {

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionPresenting = true;

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {

                //This is called if user has denied the permission before
                //In this case I am just asking the permission again
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);

            } else {

                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            Toast.makeText(this, permission + " is already granted.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The dialog ignores touches outside it, but the back key can still dismiss it. The negative
     * button opens this app's system settings page in a new task, and the positive button finishes
     * the activity.
     */
    private void displayNeverAskAgainNearbyDevicesDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setTitle(getResources().getString(R.string.permission_nearby_devices_title));
        alertDialog.setMessage(getResources().getString(R.string.permission_nearby_devices_message));

        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.setButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.permission_nearby_devices_neg_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                Intent intent = new Intent();
                intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
                // Builds a "package:" URI with this app's package name, which points the details
                // screen at this app.
                Uri uri = Uri.fromParts( "package", getPackageName(), null );
                intent.setData( uri );
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity( intent );
            }
        });
        alertDialog.setButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.permission_nearby_devices_pos_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        alertDialog.show();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers no results
        if (grantResults.length == 0) return;
        switch (requestCode)
        {
            case MainActivity.REQUEST_ACCESS_FINE_LOCATION_PERMISSION:
            {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(disclaimerDialog == null && disclaimerDialog == null) {
                        createDisclaimer();
                    }
                } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    PermissionUtils.setShouldShowStatus(this,Manifest.permission.ACCESS_FINE_LOCATION);
                }
                break;
            }
            case MainActivity.REQUEST_BLUETOOTH_SCAN_PERMISSION:
            // The scan and connect requests share this handling. permissions[0] names whichever of
            // the two was asked for.
            case MainActivity.REQUEST_CONNECT_PERMISSION:
            {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(disclaimerDialog == null) {
                        createDisclaimer();
                    }
                } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    PermissionUtils.setShouldShowStatus(this,permissions[0]);
                }
                break;
            }
        }
    }

    /**
     * Same shape as the nearby-devices dialog, but here the positive button goes on to the
     * disclaimer without the location permission instead of finishing the activity.
     */
    private void displayNeverAskAgainDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setTitle(R.string.permission_fine_location_title);
        alertDialog.setMessage(getResources().getString(R.string.permission_fine_location_message));

        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.setButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.permission_fine_location_neg_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        alertDialog.setButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.permission_fine_location_pos_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                if (disclaimerDialog == null) {
                    createDisclaimer();
                }
            }
        });

        alertDialog.show();
    }
}
