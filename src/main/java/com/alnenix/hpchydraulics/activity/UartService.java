/*
 * Keeps at most one GATT link: initialize() fetches the adapter, connect() closes any earlier link
 * and opens a new one, and the callback turns connection, discovery and TX notification events
 * into local broadcasts. A client binds through LocalBinder, connects, waits for
 * ACTION_GATT_SERVICES_DISCOVERED, calls enableTXNotification(), and then sends frames with
 * writeRXCharacteristic(). RxConnected and MainActivity's bluetoothConnectionStatus and
 * RxServiceNotFound are static state shared with the activity.
 */
package com.alnenix.hpchydraulics.activity;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.UUID;

/**
 * Holds the GATT link to the receiver's UART service: frames are written to the RX
 * characteristic and the controller's frames arrive as TX notifications. Every event is
 * reported to MainActivity through LocalBroadcastManager.
 */
public class UartService extends Service {
    private final String TAG = "UartService";

    /**
     * Action strings of the intents this service broadcasts; receivers must register for these
     * exact values, and EXTRA_DATA keys the raw bytes of a TX notification.
     */
    public static final String ACTION_GATT_CONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.nordicsemi.nrfUART.EXTRA_DATA";
    public static final String DEVICE_DOES_NOT_SUPPORT_UART = "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";

    /**
     * As this code uses them, frames go out by writing RX_CHAR_UUID and come in as notifications
     * of TX_CHAR_UUID; CCCD is the standard configuration descriptor whose write turns those
     * notifications on.
     */
    public static final UUID MELODY_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // The GATT link is up.
    public static volatile boolean RxConnected = false;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Non-null from a successful connect() until close().
     */
    private BluetoothGatt mBluetoothGatt;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange status: " + status + " newState: " + newState);
            // Stored on every state change, before the branch, so MainActivity also sees the
            // status of states other than connected and disconnected.
            MainActivity.bluetoothConnectionStatus = status;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                RxConnected = true;
                broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
                // Discovery must finish before enableTXNotification() or writeRXCharacteristic()
                // can find the UART service; its result arrives in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                RxConnected = false;
                broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED).putExtra("bluetooth_status", status));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered status: " + status);
            // A failed discovery sends no broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only TX notifications are forwarded; the extra holds the characteristic's value
            // bytes as received.
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                broadcastUpdate(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, characteristic.getValue()));
            }
        }
    };

    private void broadcastUpdate(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public class LocalBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Once the last client unbinds, the link is released, so a client that binds again must
        // call connect() again.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Must succeed before connect(): it returns false when the system has no BluetoothManager or
     * adapter, and connect() then refuses every address.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Releases any earlier link so only one BluetoothGatt is open, and clears RxConnected
        // until the new link reports STATE_CONNECTED.
        close();
        // autoConnect false asks for a direct connection; true only means the request was made,
        // and the outcome arrives later in onConnectionStateChange.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        Log.d(TAG, "Trying to create a new connection to " + address);
        return mBluetoothGatt != null;
    }

    /**
     * Only requests the disconnect; the GATT object stays open until close(), and the callback
     * reports STATE_DISCONNECTED.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // Cleared here directly, so the flag is false even when no disconnect state reaches the
        // callback.
        RxConnected = false;
    }

    // Null without a link, or when the receiver lacks the UART service or the characteristic;
    // the latter is reported. Callers pass the link they read once, since close() on the main
    // thread can clear mBluetoothGatt while a timer thread writes.
    private BluetoothGattCharacteristic getUartCharacteristic(BluetoothGatt gatt, UUID uuid) {
        if (gatt == null) {
            return null;
        }
        BluetoothGattService service = gatt.getService(MELODY_SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(uuid);
        if (characteristic == null) {
            Log.e(TAG, "UART service or characteristic not found: " + uuid);
            MainActivity.RxServiceNotFound = true;
            broadcastUpdate(new Intent(DEVICE_DOES_NOT_SUPPORT_UART));
        }
        return characteristic;
    }

    /**
     * Call after ACTION_GATT_SERVICES_DISCOVERED: setCharacteristicNotification routes TX changes
     * to onCharacteristicChanged on this side, and the CCCD write asks the receiver to send them;
     * without that descriptor only the local half happens.
     */
    public void enableTXNotification() {
        BluetoothGatt gatt = mBluetoothGatt;
        BluetoothGattCharacteristic txChar = getUartCharacteristic(gatt, TX_CHAR_UUID);
        if (txChar != null) {
            MainActivity.RxServiceNotFound = false;
            gatt.setCharacteristicNotification(txChar, true);
            BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }
    }

    public void writeRXCharacteristic(byte[] value) {
        BluetoothGatt gatt = mBluetoothGatt;
        BluetoothGattCharacteristic rxChar = getUartCharacteristic(gatt, RX_CHAR_UUID);
        if (rxChar != null) {
            rxChar.setValue(value);
            // The logged boolean tells whether the write was started, not whether the receiver
            // accepted it.
            Log.d(TAG, "write RX characteristic: " + gatt.writeCharacteristic(rxChar));
        }
    }
}
