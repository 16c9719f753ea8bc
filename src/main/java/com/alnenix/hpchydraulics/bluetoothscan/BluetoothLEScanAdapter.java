/*
 * Runs a Bluetooth LE scan limited to the given service UUIDs and passes matching named devices on
 * to a listener held by the main activity. startScanning clears the activity's shared result list,
 * builds one filter per UUID and low-latency settings, then starts the scan with the inner
 * callback. stopScanning stops that same callback instance. For match callbacks, the callback
 * drops results whose device has no name or whose address is already in the shared list, so that
 * list serves as the record of devices already reported. The adapter, the result list and the
 * listener are static fields of the main activity that this class only reads.
 */
package com.alnenix.hpchydraulics.bluetoothscan;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alnenix.hpchydraulics.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class BluetoothLEScanAdapter implements ScanningAdapter {
    private final String TAG = BluetoothLEScanAdapter.class.getSimpleName();
    /**
     * Looked up again in startScanning while it is null, because the platform gives no scanner
     * while Bluetooth is off.
     */
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * One callback instance is reused so that stopScan can match the scan that was started with
     * it.
     */
    private ScanCallback mCallback;
    public static volatile boolean mScanning;
    private  Context context;

    public BluetoothLEScanAdapter(Context context) {
        this.bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        this.mCallback = new ScanCallback();
        this.context = context;

    }

    @Override
    public void startScanning(String[] filterServiceUuidList) {
        // A null or empty UUID list returns at once, so an unfiltered scan is never started from
        // here.
        if (filterServiceUuidList == null || filterServiceUuidList.length == 0) {
            return;
        }
        if (this.bluetoothLeScanner == null) {
            this.bluetoothLeScanner = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        }

        if ((MainActivity.mBluetoothAdapter != null) && (MainActivity.mBluetoothAdapter.isEnabled()) && (bluetoothLeScanner != null)) {
            Log.d(TAG, "startScanning()");
            // Clearing the shared list resets the record of devices already reported, so devices
            // found in an earlier scan are reported again.
            if (MainActivity.bluetoothScanResultList != null) {
                MainActivity.bluetoothScanResultList.clear();
            }
            List<ScanFilter> scanFilterList = createScanFilterList(filterServiceUuidList);
            ScanSettings scanSettings = createScanSettings();
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
            this.bluetoothLeScanner.startScan(scanFilterList, scanSettings, mCallback);
        }
    }

    /**
     * Each UUID string becomes its own filter, and a result passes if any one filter matches. For
     * example, two UUIDs give two filters, and a device that advertises either of them is
     * reported. A malformed string makes ParcelUuid.fromString throw, and startScanning then ends
     * before the scan starts.
     */
    private List<ScanFilter> createScanFilterList(String[] filterServiceUuidList) {
        List<ScanFilter> scanFilterList = new ArrayList<>();
        for (String serviceUuid : filterServiceUuidList) {
            scanFilterList.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(serviceUuid)).build());
        }
        return scanFilterList;
    }

    /**
     * Low-latency mode scans with the highest duty cycle, and ALL_MATCHES calls back for every
     * advertisement received, which is why the callback has to drop repeats.
     */
    private ScanSettings createScanSettings() {
        return new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build();
    }

    @Override
    public void stopScanning() {
        Log.d(TAG, "stopScanning()");

        if ((MainActivity.mBluetoothAdapter != null) && (MainActivity.mBluetoothAdapter.isEnabled())) {
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(mCallback);
            }
        }


    }

    public class ScanCallback extends android.bluetooth.le.ScanCallback {
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.e(TAG, "onScanFailed() errorCode " + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
            // The null check comes first, so getDevice is only called on a non-null result.
            if (result == null) {
                return;
            } else if (result.getDevice().getName() == null) {
                return;
            } else if ((isAlreadyAdded(result.getDevice())) && ((callbackType == ScanSettings.CALLBACK_TYPE_FIRST_MATCH) || (callbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES))) {
                return;
            } else if ((isAlreadyRemoved(result.getDevice())) && (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST)) {
                Log.d(TAG, "isAlreadyRemoved");
                return;
            }
            if (MainActivity.bluetoothScanItemFound != null)
                MainActivity.bluetoothScanItemFound.itemAddedToList(result);

        }
        /**
         * Returns true when no entry in the list has the device's address, and false when the list
         * is null or does contain that address.
         */
        private boolean isAlreadyRemoved(BluetoothDevice device) {
            if (MainActivity.bluetoothScanResultList == null) {
                return false;
            }
            for (ScanResult deviceItem : MainActivity.bluetoothScanResultList) {
                if (deviceItem.getDevice().getAddress().equals(device.getAddress())) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Compares MAC address strings against each entry in a linear pass; a null list counts as
         * not added.
         */
        private boolean isAlreadyAdded(BluetoothDevice device) {
            if (MainActivity.bluetoothScanResultList == null)
                return false;
            for (ScanResult deviceItem : MainActivity.bluetoothScanResultList) {
                if (deviceItem.getDevice().getAddress().equals(device.getAddress())) {
                    return true;
                }
            }
            return false;
        }
    }
}
