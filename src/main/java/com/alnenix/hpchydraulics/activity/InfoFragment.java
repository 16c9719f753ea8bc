/*
 * Fills the info screen with the app version and three version values read from the shared
 * Bluetooth data model on MainActivity: embedded software, display software and display firmware.
 * Each value is written to its label only if it passes a check; otherwise the layout's own text
 * stays. When no device is connected, all three labels are overwritten with the not-connected
 * text. The values are read once in onCreateView, so the screen shows what was stored when the
 * view was built.
 */
package com.alnenix.hpchydraulics.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnenix.hpchydraulics.BuildConfig;
import com.alnenix.hpchydraulics.R;
import com.alnenix.hpchydraulics.functions.Functions;

public class InfoFragment extends Fragment {

    private final String TAG = "InfoFragment";

    private TextView SoftwareEmbedded_lbl;
    private TextView SoftwareDisplay_lbl;
    private TextView MelodyFirmware_lbl;
    private TextView AppVersion_lbl;

    public InfoFragment () {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_info, container, false);
        Log.d(TAG, "onCreateView()");

        AppVersion_lbl = view.findViewById(R.id.abouttextView_Appversion);
        SoftwareEmbedded_lbl = view.findViewById(R.id.software_embedded_app);
        SoftwareDisplay_lbl = view.findViewById(R.id.software_display);
        MelodyFirmware_lbl = view.findViewById(R.id.firmware);

        AppVersion_lbl.setText(BuildConfig.VERSION_NAME);

        byte[] arraySoftwareEmbedded = MainActivity.bluetoothdata.get_module(MainActivity.Module.SoftwareEmbedded.getValue()).
                get_variable(MainActivity.SoftwareEmbedded.SW_Embedded_app.getValue()).byteArrayValue;
        byte[] arraySoftwareDisplay = MainActivity.bluetoothdata.get_module(MainActivity.Module.SoftwareDisplay.getValue()).
                get_variable(MainActivity.SoftwareDisplay.Display_software_number.getValue()).byteArrayValue;
        byte[] arrayFirmware = MainActivity.bluetoothdata.get_module(MainActivity.Module.SoftwareDisplay.getValue()).
                get_variable(MainActivity.SoftwareDisplay.Melody_firmware_versie.getValue()).byteArrayValue;

        // The value at offset 0 is shifted 16 bits left and added to the value at offset 4, and
        // the decimal string is split as 2.3.rest. For example, 1234 and 5678 give 80877102, shown
        // as 80.877.102.
        long softwareEmbedded = ((long) Functions.ConvertToHexInt(arraySoftwareEmbedded, 0) << 16) + Functions.ConvertToHexInt(arraySoftwareEmbedded, 4);
        String softwareEmbeddedString = Long.toString(softwareEmbedded);
        // The length check keeps the substring calls in range; zero or shorter values leave the
        // label unchanged.
        if(softwareEmbedded != 0 && softwareEmbeddedString.length() >= 8) {
            softwareEmbeddedString  = softwareEmbeddedString.substring(0, 2) + "." + softwareEmbeddedString.substring(2, 5) + "." + softwareEmbeddedString.substring(5);
            SoftwareEmbedded_lbl.setText(softwareEmbeddedString);
        }

        long softwareDisplay = ((long) Functions.ConvertToHexInt(arraySoftwareDisplay, 0) << 16) + Functions.ConvertToHexInt(arraySoftwareDisplay, 4);
        String softwareDisplayString = Long.toString(softwareDisplay);
        // The display number needs only seven digits, so 1234567 becomes 12.345.67.
        if(softwareDisplay != 0 && softwareDisplayString.length() >= 7) {
            softwareDisplayString  = softwareDisplayString.substring(0, 2) + "." + softwareDisplayString.substring(2, 5) + "." + softwareDisplayString.substring(5);
            SoftwareDisplay_lbl.setText(softwareDisplayString);
        }

        // The firmware bytes are shown as characters, so bytes holding '1', '2' and '3' give
        // 1.2.3; a zero in any of the first three leaves the label as it is.
        if(arrayFirmware[0] != 0 && arrayFirmware[1] != 0 && arrayFirmware[2] != 0)
            MelodyFirmware_lbl.setText(new StringBuilder().append((char)arrayFirmware[0]).append(".").append((char)arrayFirmware[1]).append(".").append((char)arrayFirmware[2]));

        // This check comes last, so it overrides whatever was set above.
        if (!MainActivity.DeviceConnected_flg){
            SoftwareEmbedded_lbl.setText(R.string.infoscreen_notconnected );
            SoftwareDisplay_lbl.setText(R.string.infoscreen_notconnected);
            MelodyFirmware_lbl.setText(R.string.infoscreen_notconnected);
        }

        return view;
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }
}
