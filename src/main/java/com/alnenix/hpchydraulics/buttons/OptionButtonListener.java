/*
 * Wires a button so a tap opens OptionActivity, passing the inherited buttonNumber as the
 * "buttonNumber" extra. Before it navigates, the click handler tests one bit of the live
 * AirsealStatus_flgs byte in the SystemStatus_1 module of MainActivity.bluetoothdata. When that
 * bit is set, it first shows a dialog whose positive button does the same navigation. set_Button
 * must run before any click, because it stores the Context that the listener and the dialog use.
 */
package com.alnenix.hpchydraulics.buttons;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.alnenix.hpchydraulics.R;
import com.alnenix.hpchydraulics.activity.MainActivity;
import com.alnenix.hpchydraulics.activity.OptionActivity;

public class OptionButtonListener extends OptionButton {
    private final String TAG = OptionButtonListener.class.getSimpleName();
    Context context;
    /**
     * Bit mask 4 (binary 100), so only bit 2 of the status byte is tested.
     */
    private final int AirsealStatus_Vacuum_Error = 4;
    public View.OnClickListener OptionButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Requires CreateConfigData.Exucuter to have registered SystemStatus_1 and its
            // AirsealStatus_flgs entry, since get_module and get_variable return null when nothing
            // matches. Example: byteValue 6 & 4 = 4 shows the dialog, while 3 & 4 = 0 goes
            // straight to the activity.
            if ((MainActivity.bluetoothdata.get_module(MainActivity.Module.SystemStatus_1.getValue()).get_variable(MainActivity.SystemStatus_1.AirsealStatus_flgs.getValue()).byteValue & AirsealStatus_Vacuum_Error) != 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.OptionButton_VacuumError_Title);
                builder.setMessage(R.string.OptionButton_VacuumError_Message)
                        .setPositiveButton(R.string.OptionButton_VacuumError_Pos_Btn, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(context, OptionActivity.class);
                                intent.putExtra("buttonNumber", buttonNumber);
                                context.startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.OptionButton_VacuumError_Neg_Btn, new DialogInterface.OnClickListener() {
                            // The negative choice only closes the dialog, and no activity is
                            // started.
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });
                builder.create();
                builder.show();
            } else {
                Intent intent = new Intent(context, OptionActivity.class);
                intent.putExtra("buttonNumber", buttonNumber);
                context.startActivity(intent);
            }
        }
    };

    @Override
    public void set_Button(Button button, Context context) {
        super.set_Button(button, context);
        this.context = context;
        button.setOnClickListener(OptionButtonListener);
    }
}
