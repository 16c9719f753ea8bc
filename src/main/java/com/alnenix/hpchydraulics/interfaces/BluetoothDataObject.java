/*
 * Callback contract for Bluetooth data changes and numeric error codes.
 */
package com.alnenix.hpchydraulics.interfaces;

public interface BluetoothDataObject
{
	public abstract void onExecuterdataChanged();
	public abstract void onError(int errorCode);
}
