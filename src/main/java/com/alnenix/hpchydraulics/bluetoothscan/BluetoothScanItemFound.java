/*
 * Receives scan results that are to be added to or removed from a result list.
 */
package com.alnenix.hpchydraulics.bluetoothscan;

import android.bluetooth.le.ScanResult;

public interface BluetoothScanItemFound {
        public void itemAddedToList(ScanResult scanResult);

        public void removeItemFromList(ScanResult scanResult);
}
