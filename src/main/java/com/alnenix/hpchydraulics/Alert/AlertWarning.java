/*
 * Shows at most one warning dialog at a time and records, in static flags, whether it is showing
 * and whether the user accepted it. ShowWarningPopup inflates a custom layout, fills the title and
 * message from a CustomAlert, and builds a non-cancelable dialog with a fixed accept button plus
 * an optional second button. Because isPresenting is static, a call made while a warning is still
 * open is silently dropped. Callers learn the outcome by reading warningAccepted afterwards;
 * nothing here ever resets it to false.
 */
package com.alnenix.hpchydraulics.Alert;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnenix.hpchydraulics.R;

public class AlertWarning {

    public static boolean isPresenting = false;
    public static boolean warningAccepted = false;

    /**
     *
     * Use this class and method to present an Alert Warning Popup
     */
    public static void ShowWarningPopup(Context context, CustomAlert alert){

        // Guards against stacking dialogs: isPresenting stays true from show() until one of the
        // button handlers clears it.
        if (isPresenting == false){
            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogLayout = inflater.inflate(R.layout.alertdialog_warning, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
            TextView title = dialogLayout.findViewById(R.id.alert_warning_title);
            TextView message = dialogLayout.findViewById(R.id.alert_warning_message);
            builder.setView(dialogLayout);
            title.setText(alert.title);
            message.setText(alert.message);
            // With cancel disabled, back and outside taps cannot close the dialog, so a button
            // press is the only way isPresenting gets cleared.
            builder.setCancelable(false);

            // Only this button records the acceptance; both buttons clear isPresenting.
            builder.setPositiveButton(R.string.extrawarning_alert_button, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                    dialogInterface.dismiss();
                    warningAccepted = true;
                    isPresenting = false;
                }
            });

            // The second button appears only when btn_neg is non-empty; with the default "" from
            // CustomAlert the dialog has just the accept button.
            if (!"".equals(alert.btn_neg)){

                builder.setNegativeButton(alert.btn_neg, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        dialogInterface.dismiss();
                        isPresenting = false;
                    }
                });
            }

            builder.show();
            // This is set after show() returns, so it is not set if inflation or show() throws.
            isPresenting = true;
        }
    }
}
