/*
 * Holds one receiver's device name, device address and the deviceUnsafeAccepted flag as plain
 * mutable fields with no checks. Only name and address are stored in the XML file, so the flag
 * stays false for entries read back from it.
 */
package com.alnenix.hpchydraulics.receivers;

public class Receiver {
    //region Global Variables
    private final String TAG = "Receivers";
    private String deviceName, deviceAddress;
    private boolean deviceUnsafeAccepted;
    //endregion

    //region Constructors & Getters & Setters
    public Receiver() {
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean getDeviceUnsafeAccepted() {
        return deviceUnsafeAccepted;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceUnsafeAccepted(boolean deviceUnsafeAccepted) {
        this.deviceUnsafeAccepted = deviceUnsafeAccepted;
    }

    //endregion
}
