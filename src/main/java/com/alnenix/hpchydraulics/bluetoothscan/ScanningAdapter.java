/*
 * Contract for starting a scan filtered by service UUID strings and for stopping it.
 */
package com.alnenix.hpchydraulics.bluetoothscan;

public interface ScanningAdapter {
    public void startScanning(String[] filterServiceUuidList);

    public void stopScanning();

}
