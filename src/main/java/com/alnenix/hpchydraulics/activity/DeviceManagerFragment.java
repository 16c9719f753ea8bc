package com.alnenix.hpchydraulics.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.alnenix.hpchydraulics.R;
import com.alnenix.hpchydraulics.adapters.DeviceManagerRecyclerViewAdapter;
import com.alnenix.hpchydraulics.bluetoothscan.BluetoothLEScanAdapter;
import com.alnenix.hpchydraulics.bluetoothscan.BluetoothScanItemFound;
import com.alnenix.hpchydraulics.interfaces.BluetoothDataObject;
import com.alnenix.hpchydraulics.interfaces.IOnFocusListenable;
import com.alnenix.hpchydraulics.other.ConnectUITimer;
import com.alnenix.hpchydraulics.other.HeaderDecoration;

public class DeviceManagerFragment extends Fragment implements BluetoothDataObject, BluetoothScanItemFound, IOnFocusListenable {

	private static final String TAG = "DeviceManagerFragment";

	private SwipeRefreshLayout mSwipeRefreshLayout;  // Swipe to Refresh
	private final Handler mHandler = new Handler();
	/**
	 * Milliseconds; used as the delay before a started scan is stopped.
	 */
	private final long SCAN_PERIOD = 6000; // Stops scanning after 6 seconds.

	private RecyclerView mRecyclerView;
	private RecyclerView.LayoutManager mLayoutManager;
	/**
	 * Static, so a newer onCreateView replaces the adapter all instances notify.
	 */
	public static RecyclerView.Adapter mAdapter;

	private TextView HeaderText;

	private AlertDialog permissionAlertDialog;
	private BottomSheetDialog permissionDialog;

	private ConnectUITimer connectUITimer = null;

	String deviceAddress = "";
	String deviceName = "";

	/**
	 * Static connect-in-progress flag. This class resets it only after a same-device disconnect
	 * completes.
	 */
	public static boolean connectButtonPressed = false;


	public static DeviceManagerFragment newInstance(String param1, String param2) {
		DeviceManagerFragment fragment = new DeviceManagerFragment();
		Bundle args = new Bundle();
		return fragment;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_add:
				//disconnect the connected device
				if (MainActivity.DeviceConnected_flg) {
					// Set before disconnect() so the disconnect is already marked as requested
					// when it is handled.
					MainActivity.wantedDisconnect = true;
					MainActivity.mService.disconnect();
				}

				//go to add activity
				Intent intent = new Intent(getActivity(), AddReceiverActivity.class);
				// Started through the activity, so result code 22 goes to the activity's
				// onActivityResult, not to this fragment.
				getActivity().startActivityForResult(intent, 22);

				return true;

			default:
				return false;
		}

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set up fragment layout & data.
		View rootView = inflater.inflate(R.layout.activity_card_view, container, false);

		mRecyclerView = rootView.findViewById(R.id.my_recycler_view);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		mRecyclerView.setHasFixedSize(true);

		mLayoutManager = new LinearLayoutManager(getActivity());

		// use a linear layout manager
		mRecyclerView.setLayoutManager(mLayoutManager);

		mAdapter = new DeviceManagerRecyclerViewAdapter(listener);
		mRecyclerView.setAdapter(mAdapter);

		HeaderText = rootView.findViewById(R.id.textHeader);

	    /*
	     * Sets up the SwipeRefreshLayout.
	     */
		mSwipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshItems();
			}
		});


		// get the Bluetooth adapter from the bluetooth manager
		BluetoothManager manager = (BluetoothManager) requireContext().getSystemService(Context.BLUETOOTH_SERVICE);

		if (manager != null) {
			// The adapter is stored in a static field on MainActivity; refreshItems, the scan code
			// and the connect button all read it from there.
			MainActivity.mBluetoothAdapter = manager.getAdapter();
		} else {
			Toast.makeText(getActivity(), R.string.bluetooth_not_available, Toast.LENGTH_LONG).show();
		}


		if(MainActivity.goToAddActivty) {
			//go to add activity
			Intent intent = new Intent(getActivity(), AddReceiverActivity.class);
			// Started through the fragment, so the result for code 22 is delivered to this
			// fragment.
			startActivityForResult(intent, 22);
		}

		return rootView;


	}



	@Override
	public void onResume() {
		super.onResume();

		Log.d(TAG, "onResume()");

		// While heading to the add screen, this fragment does not register for data or scan
		// callbacks and does not refresh.
		if (!MainActivity.goToAddActivty) {

			//register this fragment as bluetooth data and scan listener
			MainActivity.onReceiveddatahandler = this;
			MainActivity.bluetoothScanItemFound = this;

			// After a config load, any running scan is stopped and the connect timer restarts for
			// the stored address. loadConfig is then cleared so the next resume refreshes the list
			// instead.
			if (MainActivity.loadConfig) {

				//stop scanning
				if(BluetoothLEScanAdapter.mScanning){
					BluetoothScanEnable(false);
				}

				///loadconfig
				Log.d(TAG, "LoadConfig");
				//if backgrounded during connection > starting new connect timer try again
				MainActivity mainActivity = (MainActivity) getActivity();

				connectUITimer = new ConnectUITimer();
				connectUITimer.startUIConnectTimer(mainActivity, MainActivity.connectReceiverMACaddress, getActivity(), MainActivity.loadConfig);
				MainActivity.loadConfig = false;

			} else {


				refreshItems();

			}
		}



	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.i(TAG, "onWindowFocusChanged hasFocus: " + hasFocus);

		if (hasFocus) {
			//we don't know what happened while focus was lost, so refresh the list to be sure
			if (getActivity() != null) {

				Handler handler = new android.os.Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Polls every 20 ms, with no limit, while Bluetooth is still being
						// enabled. refreshItems() would otherwise see the adapter off and show the
						// turn-on prompt again.
						if (MainActivity.Enableling_Bluetooth) {
							// We can not proceed until we know we have a running Bluetooth...
							handler.postDelayed(this, 20);
							Log.d(TAG, "waiting for Bluetooth to enable..");
						} else {
							// Bluetooth is up and running
							refreshItems();
							handler.removeCallbacks(this);
						}
					}
				}, 20);

			}
		}


	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MainActivity.REQUEST_ACCESS_FINE_LOCATION_PERMISSION:
				//check if granted
				if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					PermissionUtils.setShouldShowStatus(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
				}

		}
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Cleared so scan and data callbacks stop reaching this fragment while it is paused;
		// onResume registers them again.
		MainActivity.onReceiveddatahandler = null;
		MainActivity.bluetoothScanItemFound = null;

		if(BluetoothLEScanAdapter.mScanning == true){
			BluetoothScanEnable(false);
		}

		Log.d(TAG, "            onPause()");

	}


	private void displayNeverAskAgainDialog() {

		permissionAlertDialog = new AlertDialog.Builder(getActivity()).create();

		permissionAlertDialog.setTitle(R.string.permission_fine_location_title);
		permissionAlertDialog.setMessage(getResources().getString(R.string.permission_fine_location_message));
		permissionAlertDialog.setCanceledOnTouchOutside(false);
		permissionAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.permission_fine_location_neg_btn),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						permissionAlertDialog.dismiss();
						// Cleared after dismiss so a later call builds a new dialog.
						permissionAlertDialog = null;
						//call settings
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getActivity().getPackageName(), null));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				});
		permissionAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.permission_fine_location_pos_btn),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						permissionAlertDialog.dismiss();
						permissionAlertDialog = null;
					}
				});

		permissionAlertDialog.show();
	}


	public void showBottomSheetDialog(int position) {

		View view = getLayoutInflater().inflate(R.layout.fragment_bottom_sheet_dialog, null);
		BottomSheetDialog dialog = new BottomSheetDialog(getActivity());

		TextView bottomSheetTitle = view.findViewById(R.id.bottomsheet_title);
		TextView bottomSheetRow1 = view.findViewById(R.id.row1_text);
		TextView bottomSheetRow2 = view.findViewById(R.id.row2_text);
		TextView bottomSheetRow3 = view.findViewById(R.id.row3_text);

		// position indexes MainActivity.receivers and is fixed when the sheet opens. All three
		// rows read the receiver at that index.
		bottomSheetTitle.setText(MainActivity.receivers.getReceiver(position).getDeviceName());
		bottomSheetRow1.setText(R.string.bottomsheet_rename);
		bottomSheetRow2.setText(R.string.bottomsheet_unpair_remove);
		bottomSheetRow3.setText(R.string.bottomsheet_information);

		LinearLayout rename = view.findViewById(R.id.bottomsheet_row1);
		LinearLayout unpair_remove = view.findViewById(R.id.bottomsheet_row2);
		LinearLayout information = view.findViewById(R.id.bottomsheet_row3);

		//rename device
		rename.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				dialog.dismiss();

				// Rename alertdialog
				// Get the layout inflater
				LayoutInflater inflater = LayoutInflater.from(clickedView.getContext());
				View view = inflater.inflate(R.layout.input_dialog, null);

				// Inflate and set the layout for the dialog
				// Pass null as the parent view because its going in the dialog layout
				AlertDialog.Builder builder = new AlertDialog.Builder(clickedView.getContext());

				// Set the input layout
				builder.setView(view);
				final EditText edittext = view.findViewById(R.id.edittext);

				builder.setCancelable(false);

				// Add action buttons
				builder.setPositiveButton(R.string.bottomsheet_rename_alertdialog_pos_btn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						String newName = edittext.getText().toString();

						//change list item
						MainActivity.receivers.updateReceiverName(newName, position, getActivity());

						//renamed item is the connected device, update connected device name too
						if(MainActivity.DeviceConnected_flg){
							if (MainActivity.receivers.getReceiver(position).getDeviceAddress().equals(MainActivity.ConnectedDeviceAddress)){
								MainActivity.ConnectedDeviceName =newName;
							}
						}

						//refresh list
						refreshItems();

					}
				});
				builder.setNegativeButton(R.string.bottomsheet_rename_alertdialog_neg_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog

					}
				});

				final AlertDialog dialog = builder.create();
				dialog.show();

				// getButton() returns null until the dialog has been shown, so the positive button
				// can only be disabled after show(). It starts disabled because the field starts
				// empty.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

				// disable positive button if edittext is empty
				edittext.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Only a zero-length name keeps the button disabled; a name of spaces is
						// still accepted.
						if (TextUtils.isEmpty(s)) {
							dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
						} else {
							dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
						}
					}
				});

			}
		});


		//unpair device and remove from the list
		unpair_remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//disconnect first if this is the connected device
				if (MainActivity.ConnectedDeviceAddress.equals(MainActivity.receivers.getReceiver(position).getDeviceAddress())) {
					MainActivity.wantedDisconnect = true;
					MainActivity.mService.disconnect();
				}

				//remove the receiver
				MainActivity.receivers.deleteReceiver(position, getActivity());

				//refresh list
				refreshItems();

				dialog.dismiss();
			}
		});

		//show device information
		information.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String deviceAddress = MainActivity.receivers.getReceiver(position).getDeviceAddress();
				androidx.appcompat.app.AlertDialog informationDialog = new androidx.appcompat.app.AlertDialog.Builder(view.getContext()).create();

				informationDialog.setTitle(R.string.bottomsheet_information_alertdialog_title);
				informationDialog.setMessage(getResources().getString(R.string.bottomsheet_information_alertdialog_message) + ": " + deviceAddress);
				informationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CLOSE",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

				informationDialog.show();
			}
		});

		dialog.setContentView(view);
		dialog.show();
	}


	DeviceManagerRecyclerViewAdapter.ClickListener listener = new DeviceManagerRecyclerViewAdapter.ClickListener() {
		@Override
		public void onItemClick(int position, View v) {
			deviceAddress = MainActivity.receivers.getReceiver(position).getDeviceAddress();
			deviceName = MainActivity.receivers.getReceiver(position).getDeviceName();

			switch (v.getId()) {
				case R.id.card_view_row_button:

					// Taps are ignored while a connect or disconnect is in progress or Bluetooth
					// is off. The flag is static, so it outlives this fragment instance.
					if (!connectButtonPressed && MainActivity.mBluetoothAdapter.isEnabled()) {
						connectButtonPressed = true;
						Log.e(TAG, "connectButtonPressed = true");

						Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
						// 40 ms tap feedback before connecting or disconnecting.
						vibrator.vibrate(40);

						deviceAddress = MainActivity.receivers.getReceiver(position).getDeviceAddress();

						//if same device is connected then disconnect it
						//else if different device is connected disconnect that device and connect to this device
						if (MainActivity.ConnectedDeviceAddress.equals(deviceAddress)) {
							MainActivity.wantedDisconnect = true;
							MainActivity.mService.disconnect();

							//Delay disconnect call so that we can know is the service going to disconnect (otherwise we miss the broadcast)
							final Handler handler = new Handler();
							// Polls every 10 ms with no limit until DeviceConnected_flg turns
							// false. Only then is the button released and the list refreshed.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {

									//once disconnected re-enable the button and refresh
									if (MainActivity.DeviceConnected_flg == false) {

										//re-enable button push
										connectButtonPressed = false;

										//refresh items, unless the screen was left meanwhile
										if (isAdded()) {
											refreshItems();
										}
										handler.removeCallbacks(this);


									} else {
										// wait until the device has disconnected
										handler.postDelayed(this, 10);
									}
								}
							}, 10);

						} else if (MainActivity.DeviceConnected_flg == true) {
							//another device is connected

							//disconnect
							MainActivity.wantedDisconnect = true;
							MainActivity.mService.disconnect();

							//Delay disconnect call so that we can know is the service going to disconnect (otherwise we miss the broadcast)
							final Handler handler = new Handler();
							// Same 10 ms poll, but the new connection starts only after the old
							// device reports disconnected. The address and the activity are those
							// of this tap, so a later tap or leaving the screen changes neither.
							final String tappedAddress = deviceAddress;
							final MainActivity tappedActivity = (MainActivity) getActivity();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {

									//if disconnected start connection
									if (MainActivity.DeviceConnected_flg == false) {

										Log.e(TAG, "Disconnect succeed");
										MainActivity.connectReceiverMACaddress = tappedAddress;
										BluetoothScanEnable(false);

										//connect
										connectUITimer = new ConnectUITimer();
										connectUITimer.startUIConnectTimer(tappedActivity, MainActivity.connectReceiverMACaddress, tappedActivity,false);

										handler.removeCallbacks(this);


									} else {
										// wait until the device has disconnected
										handler.postDelayed(this, 10);
									}
								}
							}, 10);


						} else {
							//no connected devices
							Log.e(TAG, "Connect");

							//stop scan
							MainActivity.connectReceiverMACaddress = deviceAddress;
							BluetoothScanEnable(false);

							//connect UI elements

							MainActivity mainActivity = (MainActivity) getActivity();
							connectUITimer = new ConnectUITimer();
							connectUITimer.startUIConnectTimer(mainActivity, MainActivity.connectReceiverMACaddress, getActivity(), false);
						}
					}
					break;
				case R.id.card_view_row_linear:
					showBottomSheetDialog(position);
					break;
			}
		}
	};


	public void refreshItems() {
		int blueToothState = MainActivity.mBluetoothAdapter.getState();
		Log.d(TAG, "Adapter state: " + blueToothState);
		// Checks run in order: Bluetooth off shows prompt 1. Otherwise, missing fine location
		// below Android 12 shows prompt 2, since newer versions do not need it for BLE scanning.
		// From Android 12 a missing nearby-devices permission shows the never-ask-again dialog.
		// Only when all pass is the list reloaded and a scan started.
		if (MainActivity.mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
			//fire UI popup to turn on bluetooth
			mSwipeRefreshLayout.setRefreshing(false);

			ErrorActivity.showPermissionBottomSheet(1, getActivity());

		} else if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S)) {
			//fire UI popup to grant location permission -> needed to find the ble devices
			mSwipeRefreshLayout.setRefreshing(false);
			ErrorActivity.showPermissionBottomSheet(2, getActivity());

		} else if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			mSwipeRefreshLayout.setRefreshing(false);
			displayNeverAskAgainDialog();
		} else {

			// add list header
			if (mRecyclerView.getItemDecorationCount() == 0) {
				mRecyclerView.addItemDecoration(HeaderDecoration.with(mRecyclerView)
						.inflate(R.layout.recyclerview_header)
						.parallax(1.0f)
						.dropShadowDp(1)
						.build());
			}

			if(MainActivity.receivers != null){
				MainActivity.receivers.clear();
				MainActivity.receivers.getAllReceivers(getActivity());
			}
			mAdapter.notifyDataSetChanged();
			Log.d(TAG, "receivercount: " + MainActivity.receivers.getReceiverCount());

			//start scan again
			if (BluetoothLEScanAdapter.mScanning == false) {
				Log.d(TAG, "start Bluetooth scan");
				HeaderText.setText(R.string.device_manager_refreshing);
				BluetoothScanEnable(true);
			}
		}

    }

	private void BluetoothScanEnable(Boolean startScan) {

		// With Bluetooth disabled this does nothing, for start and for stop alike.
		if (MainActivity.mBluetoothAdapter.isEnabled()) {

			if (startScan) {
				// A stop still pending from an earlier scan must not end this one early.
				mHandler.removeCallbacksAndMessages(null);

				Log.d(TAG, "bluetooth scan started");

				if (MainActivity.bluetoothScanResultList != null) {
					MainActivity.bluetoothScanResultList.clear();
				}

				//swipeRefreshLayout refreshing lets user know the process is running
				mSwipeRefreshLayout.setRefreshing(true);

				//Stops scanning after a pre-defined scan period.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						BluetoothLEScanAdapter.mScanning = false;

						MainActivity .mScanningAdapter.stopScanning();

						mSwipeRefreshLayout.setRefreshing(false);
						HeaderText.setText(R.string.device_manager_subtitle);

						// Index 0 is taken as the list header added in refreshItems, so the header
						// shows only while a scan runs.
						if (mRecyclerView.getItemDecorationCount() > 0) {
							mRecyclerView.removeItemDecorationAt(0);
						}
						mAdapter.notifyDataSetChanged();

					}
				}, SCAN_PERIOD);

				//start scan if not already scanning
				if(!BluetoothLEScanAdapter.mScanning){
					//scan melody services uuid only
					String[] serviceUuids = new String[] { UartService.MELODY_SERVICE_UUID.toString() };
					MainActivity.mScanningAdapter.startScanning(serviceUuids);
					BluetoothLEScanAdapter.mScanning = true;
				}


			} else {
				BluetoothLEScanAdapter.mScanning = false;

				MainActivity .mScanningAdapter.stopScanning();
				mSwipeRefreshLayout.setRefreshing(false);

				if (mRecyclerView.getItemDecorationCount() > 0) {
					mRecyclerView.removeItemDecorationAt(0);
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	}



	private int getLocationMode(Context context) throws Settings.SettingNotFoundException {
		return (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE));
	}


	@Override
	public void onExecuterdataChanged() {

	}


	@Override
	public void onError(int errorCode) {
		// Logged as at least two uppercase hex digits: 10 gives "0A", 255 gives "FF", 256 gives
		// "100", and -1 gives "FFFFFFFF".
		Log.e(TAG, "error: " + String.format("%02X", errorCode));
	}

	@Override
	public void itemAddedToList(ScanResult scanResult) {
		@SuppressLint("MissingPermission")
		int permissionCheck = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT);

		//only add items with a certain name
		String deviceName = scanResult.getDevice().getName();
		byte[] name = deviceName != null ? deviceName.getBytes() : null;

		// Null names and names shorter than three bytes are skipped before indexing the first
		// three bytes. getBytes() uses the platform default charset.
		if (name != null && name.length >= 3) {

			//populate arraylist only with HPC items
			if (name[0] == 72 && name[1] == 80 && name[2] == 67) {

				MainActivity.bluetoothScanResultList.add(scanResult);

				mAdapter.notifyDataSetChanged();
				Log.d(TAG, "itemAddedToList");
			}

			//exclude check for production in hexadecimal string
			if (name[0] == 67 && name[1] == 79) {
				byte suffix = name[2];
			}

		}


	}

	@Override
	public void removeItemFromList(ScanResult result) {

		for (ScanResult listItem : MainActivity.bluetoothScanResultList) {
			String address = result.getDevice().getAddress();
			if (listItem.getDevice().getAddress().equals(address)) {
				// Breaking right after remove() is required: continuing the for-each over the same
				// list after removing from it would throw ConcurrentModificationException. Only
				// the first entry with a matching address is removed.
				MainActivity.bluetoothScanResultList.remove(listItem);
				mAdapter.notifyDataSetChanged();
				Log.d(TAG, "removeItemFromList");
				break;
			}
		}

	}

}
