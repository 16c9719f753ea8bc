/*
 * Scans for nearby Bluetooth LE receivers that advertise the UART service UUID and lists the
 * matching ones so the user can add one. onCreate wires the list view to the shared
 * MainActivity.bluetoothScanResultList through the adapter. refreshItems then checks Bluetooth
 * state and permissions and, when all checks pass, BluetoothScanEnable starts a scan that a
 * delayed handler task stops after SCAN_PERIOD. While resumed, the activity registers itself as
 * MainActivity.bluetoothScanItemFound, so scan results can reach itemAddedToList and
 * removeItemFromList, which edit the shared list and notify the adapter. Scan state lives in the
 * static BluetoothLEScanAdapter.mScanning, which every start and stop path here updates.
 */
package com.alnenix.hpchydraulics.activity;

import android.Manifest;
import android.app.AlertDialog;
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
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.alnenix.hpchydraulics.R;
import com.alnenix.hpchydraulics.adapters.AddReceiverRecyclerViewAdapter;
import com.alnenix.hpchydraulics.bluetoothscan.BluetoothLEScanAdapter;
import com.alnenix.hpchydraulics.bluetoothscan.BluetoothScanItemFound;
import com.alnenix.hpchydraulics.other.HeaderDecoration;

// Add new receiver activity
public class AddReceiverActivity extends MyBaseActivity implements BluetoothScanItemFound {

    private final String TAG = AddReceiverActivity.class.getSimpleName();

    /**
     * Scan length in milliseconds, used as the delay of the stop task posted in
     * BluetoothScanEnable.
     */
    private static final long SCAN_PERIOD = 5000;

    private static final String PARAM_UUID = "param_uuid";

    /**
     * Once the stored receiver count reaches this value, onCreate shows a dialog that closes the
     * activity. For example, 24 stored receivers triggers it and 23 does not.
     */
    private static final int MaxNumberDevices = 24;

    private ParcelUuid mUuid;
    private RecyclerView.LayoutManager mLayoutManager;

    private TextView HeaderText;

    private BottomSheetDialog permissionDialog;
    private AlertDialog permissionAlertDialog;

    /**
     * Static, and replaced by a new instance on each onCreate; the scan callbacks below notify
     * whichever instance was created last.
     */
    public static RecyclerView.Adapter addReceivermAdapter;
    private RecyclerView mRecyclerView;

    /**
     * Handler on the thread that created the activity, which is the main thread, so the delayed
     * stop task can touch views directly.
     */
    private final Handler mHandler = new Handler();

    private SwipeRefreshLayout mSwipeRefreshLayout;



    private int NumberOfDevicesinDB = 0;

    private String [] MACaddressArrayList;

    private boolean gps_enabled = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_receiver);

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        Toolbar toolbar = this.findViewById(R.id.toolbar);

        final Bundle extras = getIntent().getExtras();


        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.add_receiver_toolbar_title);

        if (null != extras && extras.containsKey(PARAM_UUID)) {
            mUuid = extras.getParcelable(PARAM_UUID);
        }

        mRecyclerView = findViewById(R.id.add_receiver_recycler_view);
        mRecyclerView.setHasFixedSize(false);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        addReceivermAdapter = new AddReceiverRecyclerViewAdapter(this);
        mRecyclerView.setAdapter(addReceivermAdapter);



        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.addreceiver_swipeRefreshLayout);
        mRecyclerView.setEnabled(true);

        HeaderText = findViewById(R.id.textHeader);
        mSwipeRefreshLayout.setEnabled(true);

        // A swipe runs the same permission checks and scan start as the first load.
        mSwipeRefreshLayout.setOnRefreshListener(this::refreshItems);

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        if (bluetoothManager != null) {
            // Stored in MainActivity's static field; refreshItems and BluetoothScanEnable read the
            // adapter from there.
            MainActivity.mBluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            Toast.makeText(this, R.string.bluetooth_not_available, Toast.LENGTH_LONG).show();
        }

        // Runs before the receiver count check, so a scan may already be running when the
        // max-devices dialog closes the activity.
        refreshItems();

        NumberOfDevicesinDB = MainActivity.receivers.getReceiverCount();
        // Sized to the stored receiver count; with zero receivers it is an empty array.
        MACaddressArrayList = new String[NumberOfDevicesinDB];
        if(NumberOfDevicesinDB >= MaxNumberDevices){
            MaxNumberOfDevices();
        }

        if(MainActivity.goToAddActivty){
            MainActivity.goToAddActivty = false;
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed; onPause clears it so results are not routed to a paused
        // activity.
        MainActivity.bluetoothScanItemFound = this;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permission, grantResult);

        // Only a fine-location denial is recorded. An empty grantResult array, which can come from
        // an interrupted request, is skipped by the length check.
        if ((requestCode == MainActivity.REQUEST_ACCESS_FINE_LOCATION_PERMISSION) && grantResult.length > 0 && grantResult[0] != PackageManager.PERMISSION_GRANTED) {
            PermissionUtils.setShouldShowStatus(this, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        MainActivity.bluetoothScanItemFound = null;
        // Stops a running scan. This also empties the shared result list, because
        // BluetoothScanEnable clears it first.
        if (BluetoothLEScanAdapter.mScanning)
            BluetoothScanEnable(false);

    }

    // Shown when the maximum number of receivers is already stored; closes the activity.
    private void MaxNumberOfDevices(){
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getResources().getString(R.string.add_receiver_max_devices_title));
        dialog.setMessage(getResources().getString(R.string.add_receiver_max_devices_message));
        dialog.setCanceledOnTouchOutside(false);
        // The only button finishes the activity, and outside taps are disabled, so the user cannot
        // go on adding past the limit. The back key is not blocked here.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE , getResources().getString(R.string.add_receiver_max_devices_neg_btn), (dialog1, id) -> finish());
        dialog.show();
    }

    // Shown when a required Bluetooth permission is not granted; offers to open the app settings.
    private void displayNeverAskAgainDialog() {
        permissionAlertDialog = new AlertDialog.Builder(this).create();
        permissionAlertDialog.setTitle(R.string.permission_fine_location_title);
        permissionAlertDialog.setMessage(getResources().getString(R.string.permission_fine_location_message));
        permissionAlertDialog.setCanceledOnTouchOutside(false);
        permissionAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.permission_fine_location_neg_btn), (dialog1, id) -> {
            permissionAlertDialog.dismiss();
            permissionAlertDialog = null;
            // Opens this app's system settings page in a new task, then finishAffinity closes this
            // activity and the activities below it with the same affinity.
            final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", this.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            finishAffinity();
        });
        permissionAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.permission_fine_location_pos_btn), (dialog, which) -> {

            // The null check covers the field already having been cleared.
            if (permissionAlertDialog != null) {
                permissionAlertDialog.dismiss();
                permissionAlertDialog = null;
            }
        });
        permissionAlertDialog.show();
    }

    public void showPermissionBottomSheet() {

        View bottomSheetView = getLayoutInflater().inflate(R.layout.permission_bottomsheet, null);
        TextView messageText = (TextView) bottomSheetView.findViewById(R.id.permission_textView);
        Button setupBtn = bottomSheetView.findViewById(R.id.permisstion_button_enable);
        permissionDialog = new BottomSheetDialog(AddReceiverActivity.this);
        messageText.setText("Location disabled.");
        setupBtn.setOnClickListener(view -> {
            // The settings page opens only below Android 12 (S) when fine location is missing; on
            // newer versions, or with the permission granted, the button just dismisses the sheet.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", this.getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            permissionDialog.dismiss();
            permissionDialog = null;

        });

        permissionDialog.setContentView(bottomSheetView);
        permissionDialog.show();

    }

    /**
     * Reads the system location mode. The call throws SettingNotFoundException when the setting is
     * absent, and callers must handle it.
     */
    private int getLocationMode(Context context) throws Settings.SettingNotFoundException {
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
    }

    // This is my method of getting the bluetooth devices
    void refreshItems() {

        // The spinner is reset up front, so it stays on only in the branch that reaches a scan.
        mSwipeRefreshLayout.setRefreshing(false);

        // The checks run in order and only the first failing one shows UI. Bluetooth off comes
        // first, then fine location below S, then BLUETOOTH_SCAN and BLUETOOTH_CONNECT on S and
        // later. For example, on S with Bluetooth on but BLUETOOTH_SCAN denied, only the settings
        // dialog appears.
        if(!MainActivity.mBluetoothAdapter.isEnabled()) {
            ErrorActivity.showPermissionBottomSheet(1, this);
        } else if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            ErrorActivity.showPermissionBottomSheet(2, this);
        } else if(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            displayNeverAskAgainDialog();
        } else if(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            displayNeverAskAgainDialog();
        }
        else {
            mSwipeRefreshLayout.setRefreshing(true);
            // Adds the header decoration only when none is present. The stop task removes it at
            // index 0, so repeated refreshes do not stack headers.
            if (mRecyclerView.getItemDecorationCount() == 0)
                mRecyclerView.addItemDecoration(HeaderDecoration.with(mRecyclerView)
                        .inflate(R.layout.recyclerview_header)
                        .parallax(1f)
                        .dropShadowDp(1)
                        .build());

            // A refresh during a running scan leaves that scan and its pending stop task as they
            // are.
            if (!BluetoothLEScanAdapter.mScanning) {
                BluetoothScanEnable(true);
                mSwipeRefreshLayout.setRefreshing(true);
                HeaderText.setVisibility(View.VISIBLE);
                HeaderText.setText(R.string.add_receiver_search_receivers);

            }
        }
    }


    // Scan the surroundings for Bluetooth devices
    private void BluetoothScanEnable(Boolean enable) {
        // Starting or stopping a scan empties the shared result list, and the list shows it.
        MainActivity.bluetoothScanResultList.clear();
        addReceivermAdapter.notifyDataSetChanged();
        Log.d(TAG, "BluetoothScanEnable: " + enable);
        if (MainActivity.mBluetoothAdapter.isEnabled()) {
            if (enable) {
                // A stop still pending from an earlier scan must not end this one early.
                mHandler.removeCallbacksAndMessages(null);
                // The scan is filtered to this single service UUID.
                String[] serviceUuids = new String[]{UartService.MELODY_SERVICE_UUID.toString()};

                // Stops scanning after a pre-defined scan period.

                mHandler.postDelayed(() -> {
                    // Clears the shared flag before stopping, so a refresh right after the stop
                    // can start a new scan.
                    BluetoothLEScanAdapter.mScanning = false;
                    MainActivity.mScanningAdapter.stopScanning();

                    mSwipeRefreshLayout.setRefreshing(false);
                    HeaderText.setText(getResources().getString(R.string.device_manager_subtitle));
                    addReceivermAdapter.notifyDataSetChanged();
                    if (mRecyclerView.getItemDecorationCount() > 0)
                        mRecyclerView.removeItemDecorationAt(0);
                    HeaderText.setVisibility(View.INVISIBLE);
                    addReceivermAdapter.notifyDataSetChanged();

                }, SCAN_PERIOD);

                // Starts only if no scan is marked running. If one is already running, the new
                // stop task posted above still ends it after SCAN_PERIOD.
                if (!BluetoothLEScanAdapter.mScanning) {
                    BluetoothLEScanAdapter.mScanning = true;
                    MainActivity.mScanningAdapter.startScanning(serviceUuids);
                }
            } else {
                // The stop path leaves the refresh spinner and the header decoration unchanged;
                // only the header text is hidden.
                BluetoothLEScanAdapter.mScanning = false;
                MainActivity.mScanningAdapter.stopScanning();
                HeaderText.setVisibility(View.INVISIBLE);
            }
        }
    }

    //Bluetooth - item found
    @Override
    public void itemAddedToList(ScanResult result) {

        // The returned permission state is not read, so this line does not gate the code below.
        ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);

        String deviceName = result.getDevice().getName();
        // Bytes come from the platform default charset. Devices without a name are ignored.
        byte nameBytes[] = deviceName != null ? deviceName.getBytes() : null;

        if (nameBytes != null) {
            // Only names starting with the three bytes checked here are listed; the byte at index
            // 3 is not examined.
            if (nameBytes.length >= 3 && nameBytes[0] == 'H' && nameBytes[1] == 'P' && nameBytes[2] == 'C') {
                // The length check keeps indexes 4 to 6 in range. A 7-byte or longer name with a
                // space at 4 and '0','1' at 5 and 6 goes to the top of the list. A shorter name,
                // such as one of 5 bytes, is appended at the end.
                if (nameBytes.length >= 7 && nameBytes[4] == ' ' && nameBytes[5] == '0' && nameBytes[6] == '1') {
                    MainActivity.bluetoothScanResultList.add(0, result);
                    addReceivermAdapter.notifyItemInserted(0);
                } else {
                    MainActivity.bluetoothScanResultList.add(MainActivity.bluetoothScanResultList.size(), result);
                    // After the append, size() - 1 is the index of the new item. For example, if
                    // the list held 3 items, the new one is at index 3.
                    addReceivermAdapter.notifyItemInserted(MainActivity.bluetoothScanResultList.size() - 1);
                }
            }
            if(nameBytes.length >= 3 && nameBytes[0] == 'C' && nameBytes[1] == 'O')
            {
                switch(nameBytes[2])
                {
                    default:
                    {
                        break;
                    }
                }
            }


        }
    }

    // Remove item from the list, that is no longer available.
    @Override
    public void removeItemFromList(ScanResult result) {
        String macAddress;
        // The same MAC address is compared against every entry; the first entry with that address
        // is removed.
        for (ScanResult scanResult : MainActivity.bluetoothScanResultList) {
            macAddress = result.getDevice().getAddress();

            if (scanResult.getDevice().getAddress().equals(macAddress)) {
                // Removing from the list while iterating over it is allowed here only because the
                // loop breaks right after; continuing the iteration would throw
                // ConcurrentModificationException.
                MainActivity.bluetoothScanResultList.remove(scanResult);
                addReceivermAdapter.notifyDataSetChanged();
                Log.d(TAG, "removeItemFromList");
                break;
            }
        }
    }

}
