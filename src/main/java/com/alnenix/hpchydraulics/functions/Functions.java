/*
 * Static helpers for byte frames: ASCII hex digit conversions, a CRC-8 and big-endian packing.
 * Read_ConfigPart builds a 20-byte request, stamps it with the counter kept in MainActivity and
 * passes it to SendToModuleArray, which flags MainActivity as waiting and writes through the bound
 * UartService. The rest holds a static current-activity reference, hides the keyboard and keeps
 * string settings in one private preferences file.
 */
package com.alnenix.hpchydraulics.functions;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.alnenix.hpchydraulics.activity.MainActivity;
import com.alnenix.hpchydraulics.configdata.Module;
import com.alnenix.hpchydraulics.configdata.Variable;

import java.util.Arrays;

public class Functions {

    private static final String TAG = "Functions";
    private static final String PREFERENCES_FILE = "hpc_hydraulics";

    public static final int MSB = 1;
    public static final int LSB = 0;

    private static Activity mCurrentActivity = null;

    /**
     * One nibble of the value as an ASCII hex digit ('0'..'9', 'A'..'F').
     */
    public static byte ConvertToAscii(byte value, int part) {
        // MSB picks the high nibble, any other part the low one; a negative byte's sign extension
        // is masked off, so 0xFC gives 'F' for MSB and 'C' for LSB.
        int nibble = (part == MSB ? value >> 4 : value) & 0x0F;
        return (byte) "0123456789ABCDEF".charAt(nibble);
    }

    /**
     * Two ASCII hex digits to 0..255; a character that is no hex digit counts as 0.
     */
    public static short ConvertToHexShort(byte high, byte low) {
        // Character.digit returns -1 for a non-digit, raised to 0 here; lower case counts too, so
        // '7' and 'f' give 0x7F = 127.
        int hi = Math.max(Character.digit((char) high, 16), 0);
        int lo = Math.max(Character.digit((char) low, 16), 0);
        return (short) ((hi << 4) | lo);
    }

    /**
     * Four ASCII hex digits from offset to 0..65535; a character that is no hex digit counts as 0.
     */
    public static int ConvertToHexInt(byte[] frame, int offset) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // Each step shifts in one digit: "01A4" gives 0x01A4 = 420; the frame must reach
            // offset+3.
            value = (value << 4) | Math.max(Character.digit((char) frame[offset + i], 16), 0);
        }
        return value;
    }

    /**
     * CRC-8, polynomial 0x07, initial value 0, not reflected, no final xor.
     */
    public static short CRC8_Calculation(byte[] frame, int start, int length) {
        int crc = 0;
        for (int i = start; i < start + length; i++) {
            crc ^= frame[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // Shifts out the top bit and xors in the polynomial when it was set, masking to 8
                // bits; the single byte 0x01 gives 0x07, and length 0 gives 0.
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (short) crc;
    }

    /**
     * Packs length bytes from offset into an int, first byte highest.
     */
    public static int ArrayToInteger(byte[] frame, int length, int offset) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            // The mask stops sign extension: {0x01, 0x02} with length 2 gives 258; with length
            // above 4 the leading bytes are shifted out.
            value = (value << 8) | (frame[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * The four bytes of the value, highest first: the reverse of ArrayToInteger(frame, 4, offset).
     */
    public static byte[] IntegerToByteArray(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static boolean checkBitPos(int value, int bit) {
        // Bit 0 is the lowest; Java masks the shift count to 5 bits, so bit 33 tests bit 1.
        return (value & (1 << bit)) != 0;
    }

    public static void SendToModuleArray(byte[] frame) {
        // Set before the write and even when no service is bound, so MainActivity waits for a
        // reply to every frame passed here.
        MainActivity.waitForResponse = true;
        if (MainActivity.mService != null) {
            MainActivity.mService.writeRXCharacteristic(frame);
        } else {
            Log.d(TAG, "SendToModuleArray: no UartService");
        }
    }

    public static void SendConnectData() {
        Read_ConfigPart((byte) MainActivity.Module.ConnectData.getValue());
    }

    /**
     * Asks the controller for the module at this address.
     */
    public static void Read_ConfigPart(byte address) {
        // Every byte stays 0x30 unless set below: byte 0 is the address and byte 1 the counter.
        byte[] SendArray = new byte[20];
        for (int i = 0; i < SendArray.length; i++) {
            SendArray[i] = 0x30;
        }
        // The counter runs from 0x20 up to 0x7F and then restarts at 0x20; any value outside that
        // range, such as an initial 0, also restarts at 0x20.
        if ((MainActivity.Tx_COMMAND_ACK_Sendcounter < 0x7F) && (MainActivity.Tx_COMMAND_ACK_Sendcounter >= 0x20)) {
            MainActivity.Tx_COMMAND_ACK_Sendcounter++;
        } else {
            MainActivity.Tx_COMMAND_ACK_Sendcounter = 0x20;
        }
        SendArray[0] = address;
        SendArray[1] = MainActivity.Tx_COMMAND_ACK_Sendcounter;
        Log.d(TAG, "Read_ConfigPart: 0x" + Integer.toHexString(address));
        SendToModuleArray(SendArray);
    }

    /**
     * Zeroes every value of every variable in every module; byte arrays keep their length.
     */
    public static void ClearConfigs() {
        for (Module module : MainActivity.bluetoothdata.Module_list) {
            for (Variable variable : module.Variable_list) {
                variable.byteValue = 0;
                variable.shortValue = 0;
                variable.intValue = 0;
                if (variable.byteArrayValue != null) {
                    Arrays.fill(variable.byteArrayValue, (byte) 0);
                }
            }
        }
    }

    public static void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    public static Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // Does nothing when no view has focus.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * PermissionUtils keeps its denial flags in this same file as the string "true".
     */
    public static String readSharedSetting(Context context, String settingName, String defaultValue) {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE).getString(settingName, defaultValue);
    }

    public static void saveSharedSetting(Context context, String settingName, String settingValue) {
        context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE).edit().putString(settingName, settingValue).apply();
    }
}
